/*
 * Stand-in for the platform's binder interface, which no registry serves: the platform
 * implements it to hear that the screen-off timeout or dim duration has changed.
 */
package android.os;

interface IAutoTimeoutManagerCallbacks {
    void onTimeoutChanged();
}
