/*
 * Stand-in for the platform's binder interface, which no registry serves: the platform
 * implements it to hear that the screen-off timeout or dim duration has changed. The call is
 * oneway, so the service never waits on the platform while it holds its lock.
 */
package android.os;

oneway interface IAutoTimeoutManagerCallbacks {
    void onTimeoutChanged();
}
