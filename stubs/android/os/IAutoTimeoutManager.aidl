/*
 * Stand-in for the platform's binder interface, which no registry serves: the platform binds
 * to the service through it and asks for the screen-off timeout and dim duration in ms.
 */
package android.os;

import android.os.IAutoTimeoutManagerCallbacks;

interface IAutoTimeoutManager {
    void init(IAutoTimeoutManagerCallbacks callbacks);
    int getScreenTimeout(long lastUser);
    int getDimDuration();
}
