/*
 * Android service that decides how long the screen may stay on and how long it dims before going
 * off, using accelerometer, proximity and light events interpreted by DeviceState, and hands these
 * values to a client over the IAutoTimeoutManager binder. A client registers callbacks with init,
 * then queries getScreenTimeout and getDimDuration; a newer user-activity time passed to
 * getScreenTimeout first updates the override counters and then recomputes the timeout. Sensor
 * events that change orientation or the covered state recompute mNextTimeout and fire
 * onTimeoutChanged. Screen-off and screen-on broadcasts stop and restart the sensors and decide
 * whether the counters are cleared. Binder calls, sensor events and broadcasts take mLock before
 * touching the shared fields.
 */
package com.intel.intelligentdisplay;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IAutoTimeoutManager;
import android.os.IAutoTimeoutManagerCallbacks;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Slog;

public final class IntelligentDisplay extends Service {

    /**
     * Read once when the class loads; only a property value of exactly 1 turns on the log output,
     * any other or missing value leaves it off.
     */
    private static final boolean DEBUG = SystemProperties.getInt("persist.isa.debug", -1) == 1;

    /**
     * Client callbacks set through init; null until then, and notifyCallbacks skips the call while
     * it is null.
     */
    private IAutoTimeoutManagerCallbacks mCallbacks;
    /**
     * The next screen off timeout in milliseconds.
     */

    private int mNextTimeout=0;

    /**
     * Uptime in milliseconds of the latest user activity reported through getScreenTimeout;
     * mNextTimeout and the dim window are measured from this instant, and it is compared with
     * SystemClock.uptimeMillis, so callers must pass times in that base.
     */
    private long mLastUserActivityTime = 0;
    /**
     * elapsedRealtime at which the screen went off after the computed timeout had already run out;
     * zero when unset. Activity within mScreenOffOverrideDuration of this instant counts as a
     * request for a longer timeout.
     */
    private long mTimeoutExpiringTime=0;
    /**
     * The dim duration time in milliseconds.
     */
    private int mDimDuration = 0;

    /**
     * Device State object which holds the current and previous state information.
     */
    private DeviceState mDeviceState;

    /**
     * Device overrides for timeout.
     */
    private TimeoutOverride mFlatOverride = new TimeoutOverride();
    /**
     * Each counter runs from 0 to 6; the flat, face-down and angle counters are multiplied by
     * their increments in setNextTimeout, while the close-dark pair is never added to a timeout
     * and only gates the covered-state dimming in onSensorChanged.
     */
    private TimeoutOverride mFlatFaceDownOverride = new TimeoutOverride();
    private TimeoutOverride mCloseDarkOverride = new TimeoutOverride();
    private TimeoutOverride mCloseDarkFaceDownOverride = new TimeoutOverride();
    private TimeoutOverride mAngleOverride = new TimeoutOverride();

    /**
     * Global tunable properties.
     */
    private int mMaxTimeout = 180 * 1000;
    /**
     * Initial values only; updateSettings in onCreate replaces every one of these tunables with a
     * resource integer, and the code treats them all as milliseconds.
     */
    private int mSteadyFlatTimeout = 5000;
    private int mFlatTimeout = 15000;
    private int mAngleTimeout = 60000;
    private int mScreenOffOverrideDuration = 3000;
    private int mDimDurationNormal = 3000;
    private int mDimDurationFast = 1000;
    private int mProxLightCoveredDetectTime = 1000;
    /**
     * Extra milliseconds per counter step; at the cap of 6 steps the flat value 15000 adds 90000
     * ms, still limited by mMaxTimeout.
     */
    private int mFlatOverrideIncrement = 15000;
    private int mFlatFaceDownOverrideIncrement = 15000;
    private int mAngleOverrideIncrement = 60000;

    /**
     * Guards the timeout fields, the counters and DeviceState across binder threads, sensor
     * callbacks and broadcast receivers.
     */
    private final Object mLock = new Object();

    /**
     * Created on first registration and reused afterwards; onDestroy and the screen-off path call
     * it without a null check, so it must have been registered in onCreate.
     */
    private SleepSensorListener mSleepSensorEventListener;

    public IntelligentDisplay() {
        if (DEBUG) Slog.i("IntelSensingAssist", "Creating IntelligentDisplay");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG) Slog.i("IntelSensingAssist", "System is ready");

        // DeviceState must exist before the sensors are registered, because sensor events and
        // unregisterListener both use it.
        mDeviceState = new DeviceState(this);

        // register for user switched broadcasts
        IntentFilter user_switch_filter = new IntentFilter();
        user_switch_filter.addAction(Intent.ACTION_USER_SWITCHED);
        registerReceiver(mUserSwitchedReceiver, user_switch_filter);

        IntentFilter screen_state_filter = new IntentFilter();
        screen_state_filter.addAction(Intent.ACTION_SCREEN_OFF);
        screen_state_filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenStateReceiver, screen_state_filter);

        // Settings load before the starting timeout is set, so mNextTimeout starts at the resource
        // flat timeout rather than the field default.
        updateSettings();
        registerSensorsListener();
        mNextTimeout=mFlatTimeout; //starting default timeout
        mDimDuration = mDimDurationNormal; //Start with normal dim duration

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (DEBUG) Slog.i("IntelSensingAssist", "IntelligentDisplay started");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) Slog.i("IntelSensingAssist", "IntelligentDisplay destroyed");
        unregisterSensorsListener();
        unregisterReceiver(mUserSwitchedReceiver);
        unregisterReceiver(mScreenStateReceiver);
    }


    /**
     * Callers hold mLock; returns the value setNextTimeout or setDisplayToDim last stored,
     * measured from mLastUserActivityTime rather than from now.
     */
    private int getScreenTimeoutLocked() {
        if (DEBUG) Slog.v("IntelSensingAssist", "mNextTimeout=" + mNextTimeout + "ms");

        return mNextTimeout;
    }

    private int getDimDurationLocked() {
        if (DEBUG) Slog.v("IntelSensingAssist", "mDimDuration=" + mDimDuration + "ms");

        return mDimDuration;
    }

    /**
     * updateOverrides runs before the time is replaced because its isDimming check must judge the
     * new activity against the previous activity time; the timeout is then recomputed from the new
     * activity.
     */
    private void updateUserActivityLocked(long user_activity_time) {
        updateOverrides();

        mLastUserActivityTime = user_activity_time;

        setNextTimeout(false);
    }

    /*
     * Figures out if user action is being sent when in a timeout override
     * situation.
     */
    private void updateOverrides() {
        // Screen off/pocket mode check
        boolean isDeviceDimming = isDimming();
        boolean isDeviceFlat = mDeviceState.getCurrentOrientation().isFlat();
        // When mTimeoutExpiringTime is zero the difference is the time since boot, so this is
        // false unless the device booted less than mScreenOffOverrideDuration ago.
        boolean isPowerButtonOverride = (SystemClock.elapsedRealtime()
                - mTimeoutExpiringTime) < mScreenOffOverrideDuration;
        boolean isInPocket = mDeviceState.isInPocket();
        DeviceOrientation deviceOrientation = mDeviceState.getCurrentOrientation();
        int orientation=deviceOrientation.getValue();

        if (DEBUG) Slog.i("IntelSensingAssist", "Updating overrides");
        if (DEBUG) Slog.d("IntelSensingAssist", "isDeviceDimming="
                + isDeviceDimming + ", isProxCovered=" + isInPocket
                + ", isDeviceFlat=" + isDeviceFlat + ", isPowerButtonOverride="
                + isPowerButtonOverride + ", orientation=" + deviceOrientation);

        // Update overrides
        if (isInPocket) {
            // Covered-state activity counts separately for values 4 and 5 and for every other
            // orientation, each call raising the counter by one up to 6.
            switch (orientation) {
                case 4:
                case 5:
                    mCloseDarkFaceDownOverride.inc();
                    if (DEBUG) Slog.d("IntelSensingAssist", " - close dark face down override="
                           + mCloseDarkFaceDownOverride);

                    break;
                default:
                    mCloseDarkOverride.inc();
                    if (DEBUG) Slog.d("IntelSensingAssist", " - close dark override="
                           + mCloseDarkOverride);
                    break;
            }
        } else if (!isDeviceDimming && !isPowerButtonOverride) {
            // Potential first touch during timeout session
            if (isDeviceFlat) {
                // Ordinary activity on a flat device only switches a disabled counter on, from 0
                // to 1; later activity outside the dim window does not raise it further.
                switch (orientation) {
                    case 0:
                    case 1:
                        if (mFlatOverride.isDisabled()) {
                            mFlatOverride.inc();
                            if (DEBUG) Slog.d("IntelSensingAssist", " - first touch on flat (face up)");
                        }
                        break;
                    case 4:
                    case 5:
                        if (mFlatFaceDownOverride.isDisabled()) {
                            mFlatFaceDownOverride.inc();
                            if (DEBUG) Slog.d("IntelSensingAssist", " - first touch on flat (face down)");
                        }
                        break;
                    default:
                        if (DEBUG) Slog.d("IntelSensingAssist", " - no default override");
                        break;
                }
            } else {
                if (DEBUG) Slog.d("IntelSensingAssist", " - no update needed");
            }
        } else {
            // Unset power button screen off override
            if (isPowerButtonOverride) {
                // Clearing the time means the after-screen-off window counts once, so a second
                // activity in that same window does not raise the counters through it again.
                mTimeoutExpiringTime = 0;
            }

            // Increment timeout override counter depending on orientation
            switch (orientation) {
                // Activity during the dim window or just after an automatic screen-off raises the
                // counter for the current orientation; three such activities at value 1 leave
                // mFlatOverride at 3, and setNextTimeout then adds three increments.
                case 0:
                case 1:
                    mFlatOverride.inc();
                    if (DEBUG) Slog.d("IntelSensingAssist", " - flat override=" + mFlatOverride);
                    break;
                case 4:
                case 5:
                    mFlatFaceDownOverride.inc();
                    if (DEBUG) Slog.d("IntelSensingAssist", " - face down override="
                            + mFlatFaceDownOverride);
                    break;
                case 2:
                case 3:
                    mAngleOverride.inc();
                    if (DEBUG) Slog.d("IntelSensingAssist", " - angle override=" + mAngleOverride);
                    break;
                default:
                    if (DEBUG) Slog.d("IntelSensingAssist", " - no default override");
                    break;
            }
        }
    }

    /*
     * Reset all overrides back to default
     */
    private void resetOverrides() {
        if (DEBUG) Slog.i("IntelSensingAssist", "Resetting overrides");

        // Called when the screen goes off before the timeout, when it stays off longer than
        // mScreenOffOverrideDuration, and when the device moves from angled to flat.
        mFlatOverride.reset();
        mFlatFaceDownOverride.reset();
        mCloseDarkOverride.reset();
        mCloseDarkFaceDownOverride.reset();
        mAngleOverride.reset();
    }

    /*
     * Set the next screen off timeout and dim duration time.
     *
     * param: is_orientation_changing - when true, the timeout is counted from
     * now instead of from the last user activity.
     */
    private void setNextTimeout(boolean is_orientation_changing) {
        // How long ago the last activity was, as an int difference of uptime values.
        int timeSinceActivity = (int)(SystemClock.uptimeMillis()
                - mLastUserActivityTime);

        int orientation = mDeviceState.getCurrentOrientation().getValue();
        int timeout;

        if (DEBUG) Slog.d("IntelSensingAssist", "setNextTimeout() -"
                + " relative=" + is_orientation_changing);

        // Create timeout based on device orientation and override counters
        switch (orientation) {
            // Values 0 and 4 start from mSteadyFlatTimeout, 1 and 5 from mFlatTimeout, each with
            // its own counter; all other values use the angle base and counter. With the field
            // defaults, value 1 and mFlatOverride 2 give 15000 + 2 * 15000 = 45000.
            case 0:
                timeout = mSteadyFlatTimeout
                        + (mFlatOverride.getValue() * mFlatOverrideIncrement);
                break;
            case 1:
                timeout = mFlatTimeout
                        + (mFlatOverride.getValue() * mFlatOverrideIncrement);
                break;
            case 4:
                timeout = mSteadyFlatTimeout
                        + (mFlatFaceDownOverride.getValue() * mFlatFaceDownOverrideIncrement);
                break;
            case 5:
                timeout = mFlatTimeout
                        + (mFlatFaceDownOverride.getValue() * mFlatFaceDownOverrideIncrement);
                break;
            default:
                timeout = mAngleTimeout
                        + (mAngleOverride.getValue() * mAngleOverrideIncrement);
                break;
        }

        // The timeout counts from the last activity, so adding the elapsed time makes it run from
        // now: 45000 with 10000 ms elapsed becomes 55000, ending 45 s from now. The clamp that
        // follows keeps at least one dim duration ahead of now and caps at mMaxTimeout: 15000 with
        // 20000 ms elapsed and 3000 ms dim becomes 23000, so dimming starts at once.
        if(is_orientation_changing){
            timeout+=timeSinceActivity;
        }

        // Limit timeout to MAX timeout
        timeout = Math.min(Math.max(timeout, mDimDuration + timeSinceActivity),mMaxTimeout);

        if (DEBUG) Slog.d("IntelSensingAssist", "Calculated timeout=" + timeout + "ms"
                + ", Timeout in " + ((timeout-timeSinceActivity)/1000.0) + "s");

        // The clamp above used the dim duration in force, which may be the fast one from
        // setDisplayToDim; only afterwards is it set back to normal.
        mDimDuration = mDimDurationNormal; //Reset as the timeout state starts
        mNextTimeout=timeout;
    }

    /*
     * Temporarily sets a very short timeout and fast dim duration for when
     * the device has been placed in a dark enclosed space.
     */
    private void setDisplayToDim() {
        int timeSinceActivity = (int)(SystemClock.uptimeMillis()
                - mLastUserActivityTime);

        // Leaves mProxLightCoveredDetectTime of normal display and then the fast dim: with
        // defaults and 20000 ms since activity, 1000 + 20000 + 1000 = 22000, so dimming starts 1 s
        // from now and the screen goes off 2 s from now.
        mNextTimeout= mProxLightCoveredDetectTime + timeSinceActivity + mDimDurationFast;
        mDimDuration = mDimDurationFast;
    }

    /*
     * Determines if the screen is currently in the dimming process.
     */
    private boolean isDimming() {
        long now=SystemClock.uptimeMillis();
        boolean isDimming=false;

        // Dimming covers the last mDimDuration ms before the timeout, both ends excluded: activity
        // at 100000, timeout 15000 and dim 3000 give 112000 < now < 115000.
        if((now>(mLastUserActivityTime+mNextTimeout-mDimDuration))
                && (now<(mLastUserActivityTime+mNextTimeout))){
            isDimming=true;
        }

        return  isDimming;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /*
     * Grabs global settings and configurations from resources.
     */
    private void updateSettings() {
        if (DEBUG) Slog.i("IntelSensingAssist", "Updating settings");

        Resources res = getResources();

        // Called from onCreate and, under mLock, on user switch; mNextTimeout and mDimDuration are
        // not recomputed here, so new values take effect at the next setNextTimeout or
        // setDisplayToDim.
        mMaxTimeout = res.getInteger(R.integer.config_max_timeout);
        mSteadyFlatTimeout = res.getInteger(R.integer.config_flat_steady_timeout);
        mFlatTimeout = res.getInteger(R.integer.config_flat_timeout);
        mAngleTimeout = res.getInteger(R.integer.config_angle_timeout);
        mDimDurationNormal = res.getInteger(R.integer.config_dim_duration_normal);
        mDimDurationFast = res.getInteger(R.integer.config_dim_duration_fast);
        mProxLightCoveredDetectTime = res.getInteger(R.integer.config_in_pocket_detect_time);
        mScreenOffOverrideDuration = res.getInteger(R.integer.config_screen_off_override_duration);
        mFlatOverrideIncrement = res.getInteger(R.integer.config_flat_override_increment);
        mFlatFaceDownOverrideIncrement = res.getInteger(R.integer.config_flat_face_down_override_increment);
        mAngleOverrideIncrement = res.getInteger(R.integer.config_angle_override_increment);
    }

    private void unregisterSensorsListener() {
        // Unregistering also calls DeviceState.reset, so state tracking starts afresh at the next
        // registration.
        mSleepSensorEventListener.unregisterListener();
        if (DEBUG) Slog.v("IntelSensingAssist", "Done unregistering sleep listener");
    }

    private void registerSensorsListener() {
        // The listener instance survives screen-off and screen-on cycles; only the registration is
        // repeated.
        if (mSleepSensorEventListener == null) {
            mSleepSensorEventListener = new SleepSensorListener();
        }
        mSleepSensorEventListener.registerListener(this);
    }

    /**
     * Keeps track of timeout overrides
     */
    private final class TimeoutOverride {
        /**
         * Number of counted activities, kept between 0 and 6.
         */
        private int mValue = 0;

        public void inc() {
            // The cap bounds the added time, e.g. at most 6 * 60000 ms from the angle counter
            // before the mMaxTimeout limit.
            if (mValue < 6) {
                mValue++;
            }
        }

        public boolean isEnabled() {
            return mValue > 0;
        }

        public boolean isDisabled() {
            return mValue == 0;
        }

        public void reset() {
            mValue = 0;
        }

        public int getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return isEnabled() ? "enabled (" + mValue + ")" : "disabled";
        }
    }

    /**
     * Every entry point holds mLock, so the binder calls are serialized against each other,
     * settings reloads, sensor events and screen broadcasts.
     */
    private final IAutoTimeoutManager.Stub mBinder = new IAutoTimeoutManager.Stub() {

        public void init(IAutoTimeoutManagerCallbacks callbacks) {
            synchronized (mLock) {
                // The body runs under the service's own identity, which finally restores even if
                // the body throws.
                final long ident = Binder.clearCallingIdentity();
                try {
                    mCallbacks = callbacks;
                } finally {
                    Binder.restoreCallingIdentity(ident);
                }
            }
        }

        public int getScreenTimeout(long lastUser) {
            synchronized (mLock) {
                final long ident = Binder.clearCallingIdentity();
                try {
                    // Only a newer activity time updates the counters, so repeated queries with
                    // the same time return the stored value without raising them.
                    if(lastUser>mLastUserActivityTime){
                        updateUserActivityLocked(lastUser);
                    }
                    return getScreenTimeoutLocked();
                } finally {
                    Binder.restoreCallingIdentity(ident);
                }
            }
        }

        public int getDimDuration() {
            synchronized (mLock) {
                final long ident = Binder.clearCallingIdentity();
                try {
                    return getDimDurationLocked();
                } finally {
                    Binder.restoreCallingIdentity(ident);
                }
            }
        }
    };

    /**
     * One instance listens to the accelerometer, proximity and light sensors at normal rate, and
     * each callback takes mLock.
     */
    public final class SleepSensorListener implements
    SensorEventListener{

        private SensorManager mSensorManager;
        private Sensor mAccSensor;
        private Sensor mProxSensor;
        private Sensor mAlsSensor;
        /**
         * Acceleration reading kept when a covered-state dim was last requested; compared with
         * later readings to detect movement while a close-dark counter is on.
         */
        private AccData mProxLightXYZ = new AccData();

        public void onSensorChanged(SensorEvent event) {
            synchronized (mLock) {
                // Check for changes to device's state
                if (mDeviceState.updateState(event)) {
                    DeviceOrientation orientation = mDeviceState.getCurrentOrientation();
                    DeviceOrientation previousOrientation = mDeviceState.getPreviousOrientation();
                    AccData currentAccelData = orientation.getXYZ();
                    boolean is_callback_required=false;
                    boolean override_proxlight_check=false;
                    if (DEBUG) Slog.v("IntelSensingAssist", "Device state - " + mDeviceState);

                    // Pocket mode not triggered!
                    if (!mDeviceState.isInPocket()) {
                        //Coming out of pocket, reset current timeout.
                        if(mDeviceState.wasInPocket()){
                            if (DEBUG) Slog.i("IntelSensingAssist", "Resetting dim start time");
                            setNextTimeout(false); //change back to default timeout
                            is_callback_required=true;
                        }
                        if(!orientation.equals(previousOrientation)){ //Checking for move
                            if (DEBUG) Slog.i("IntelSensingAssist", "Orientation changed");
                            // Angled to flat clears all counters and restarts the timeout from
                            // now; reaching flat and steady also restarts from now; any other
                            // change keeps the last-activity reference. A single callback covers
                            // both the covered-state exit and the orientation change.
                            if(previousOrientation.isAngled() && orientation.isFlat()){
                                //Resetting all override conditions
                                resetOverrides();
                                setNextTimeout(true);
                            }else if(orientation.isFlatAndSteady()){//getting to flat steady
                                setNextTimeout(true);
                            }else{
                                setNextTimeout(false);//Any other case but Angle to Flat
                            }
                            is_callback_required=true;
                        }
                        if(is_callback_required){
                            notifyCallbacks();
                        }
                    }

                    //Something has moved and proximity is still covered, reset the Prox check;
                    if (mCloseDarkFaceDownOverride.isEnabled() || mCloseDarkOverride.isEnabled()) {
                        // Sum of absolute per-axis differences against the kept reading: from (0,
                        // 0, 9.8) to (0, 9.8, 0) gives 19.6, above the threshold of 10, so the
                        // device counts as moved and a close-dark counter no longer blocks
                        // dimming.
                        float totalDelta = Math.abs(mProxLightXYZ.x - currentAccelData.x)
                                + Math.abs(mProxLightXYZ.y - currentAccelData.y)
                                + Math.abs(mProxLightXYZ.z - currentAccelData.z);

                        if (DEBUG) Slog.v("IntelSensingAssist", "Checking orientation change="
                                + totalDelta);

                        if (totalDelta > 10) {
                            override_proxlight_check = true;
                        }
                    }

                    //Starting reduced timeout
                    if (mDeviceState.isInPocket() && (!mDeviceState.wasInPocket()
                            || override_proxlight_check || orientation.isFaceDownAndSteady())) {
                        //Checking if we are already dimming to avoid request for currently proceeding state.
                        if(!isDimming()){
                            // A dim request is considered on entering the covered state, on
                            // movement while covered, or while face down and steady, and is
                            // skipped while the dim window already runs. Face-down orientations
                            // check the face-down close-dark counter, others the general one; an
                            // enabled counter blocks the request unless movement was seen.
                            boolean requestDimState = false;
                            // Face down with light/prox covered starts reduced timeout unless overridden.
                            if ((orientation.isFaceDown() || orientation.isFaceDownAndSteady())
                                    && (mCloseDarkFaceDownOverride.isDisabled()
                                    || override_proxlight_check)) {
                                if (DEBUG) Slog.i("IntelSensingAssist", "Device is face down with light/prox covered");
                                requestDimState = true;
                            } else if (mCloseDarkOverride.isDisabled() || override_proxlight_check) {
                                if (DEBUG) Slog.i("IntelSensingAssist", "Device has light/prox covered");
                                requestDimState = true;
                            }
                            if (requestDimState) {
                                // The current reading becomes the reference for later movement
                                // checks, then the short timeout is stored and the client is
                                // notified.
                                mProxLightXYZ = currentAccelData;
                                setDisplayToDim();
                                notifyCallbacks();
                            }
                        }
                    }
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void registerListener(final Context context){
            // Sensors are looked up on each registration; when no sensor service is returned,
            // nothing is registered.
            mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

            if (mSensorManager != null) {
                mAccSensor= mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mProxSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                mAlsSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

                mSensorManager.registerListener(this, mAccSensor, SensorManager.SENSOR_DELAY_NORMAL);
                mSensorManager.registerListener(this, mProxSensor, SensorManager.SENSOR_DELAY_NORMAL);
                mSensorManager.registerListener(this, mAlsSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if(DEBUG) Slog.v("IntelSensingAssist", "Done registering sleep listener");
        }

        public void unregisterListener(){
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
            }
            mDeviceState.reset();
        }

        private void notifyCallbacks() {
            try {
                if (mCallbacks != null) {
                    // A RemoteException from the client is logged and dropped, so sensor handling
                    // carries on.
                    mCallbacks.onTimeoutChanged();
                }
            } catch (RemoteException e) {
                Slog.w("IntelSensingAssist", "RemoteException caught!!! " + e);
            }
        }
    }

    /**
     * Tracks the intelligent screen off timeout as it has its own timeout strategy.
     */
    private final BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mLock) {
                // Screen-off before the stored timeout ran out counts as a manual turn-off and
                // clears the counters; otherwise the moment is kept so activity soon after counts
                // as an override.
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // User may have turned screen off manually, verifying it was not
                    // done automatically by Intelligent Timeout using mNextTimeout
                    if ((mLastUserActivityTime + mNextTimeout) > SystemClock.uptimeMillis()) {
                        // Reset overrides as device were powered off before timeout
                        resetOverrides();
                    } else {
                        mTimeoutExpiringTime = SystemClock.elapsedRealtime();
                    }

                    unregisterSensorsListener();
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // Reset overrides if it's been too long since screen was powered off
                    if ((SystemClock.elapsedRealtime() - mTimeoutExpiringTime) > mScreenOffOverrideDuration) {
                        // Counters are cleared if more than mScreenOffOverrideDuration passed
                        // since an automatic turn-off, or if no such time is kept, since zero
                        // makes the difference the whole time since boot.
                        resetOverrides();
                    }

                    registerSensorsListener();
                }
            }
        }
    };

    private final BroadcastReceiver mUserSwitchedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) Slog.i("IntelSensingAssist", "User switch");

            synchronized(mLock){
                // Reloads the tunable resources under mLock so a concurrent timeout computation
                // sees either the old or the new set, never a mix.
                updateSettings();
            }
        }
    };
}
