package com.intel.intelligentdisplay;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemProperties;
import android.util.Slog;

public final class DeviceState {
    /**
     * Debug logging is on only when the property is exactly 1; the default -1 keeps it off.
     */
    private static final boolean DEBUG_SPEW = SystemProperties.getInt("persist.isa.debugs.spew", -1) == 1;
    public enum SteadyState {
        UNSTEADY, STREADY_TRANS, UNSTEADY_TRANS, STEADY};

    private DeviceOrientation mCurrentOrientation = new DeviceOrientation();
    private DeviceOrientation mPreviousOrientation = new DeviceOrientation();
    private DeviceOrientation mStableStart = new DeviceOrientation();
    private final float[] mMotionDelta;
    private boolean mProxLightCovered = false;
    private boolean mPreviousProxLightCovered = false;
    private boolean mIsLuxLow = false;
    private long mUnsteadyStartTime = 0;

    private SteadyState mSteadyState = SteadyState.UNSTEADY;

    public DeviceState(Context context) {
        // Resource array needs at least four numbers: per-axis x, y, z limits, then the total
        // limit read in isSteady.
        String[] sArray = context.getResources().getStringArray(R.array.motion_delta);

        mMotionDelta = new float[sArray.length];
        for (int i = 0; i < sArray.length; i++) {
            mMotionDelta[i] = Float.parseFloat(sArray[i]);
        }
    }

    /**
     * Returns true when a caller should react: proximity change, new steady state, orientation or
     * steady flag change, or the in-pocket guess below.
     */
    public boolean updateState(SensorEvent event) {

        boolean isStateUpdated = false;

        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            mPreviousProxLightCovered = mProxLightCovered;
            // Values under 0.5 count as covered; the previous reading is kept so wasInPocket can
            // report the edge.
            mProxLightCovered = event.values[0] < 0.5;
            isStateUpdated = true;
        }
        else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // Light only updates the low-lux flag and never by itself reports a change.
            mIsLuxLow = event.values[0] < 10;
        }
        // Accelerometer sensor
        else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // current state
            AccData currentXYZ = new AccData(event.values, event.timestamp);
            // new state is broken, do not update
            if (!currentXYZ.isValid()) {
                // Invalid samples leave current, previous and stable-start state untouched.
                return false;
            }
            // Previous must be captured before the new sample replaces current, since hysteresis
            // and equality checks read it.
            mPreviousOrientation = mCurrentOrientation;

            // always compute orientation trough thresholds
            mCurrentOrientation = new DeviceOrientation(currentXYZ);
            // stable state
            AccData stableStartXYZ = mStableStart.getXYZ();

            // possible hysteresis implemented trough accelerometer thresholds
            if (mPreviousOrientation.isAngled()) {
                // to keep previous angles longer
                mCurrentOrientation.adjustHysteresis();
            }

            if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "mCurrentOrientation=" + mCurrentOrientation
                                + ", mPreviousOrientation=" + mPreviousOrientation);

            // next code remembers last steady state
            if (mCurrentOrientation.equalsIgnoreSteady(mPreviousOrientation)) {
                if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "mCurrentOrientation == mPreviousOrientation");
                boolean steady = isSteady(currentXYZ, stableStartXYZ, mMotionDelta);
                if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "steady=" + steady + ", mSteadyState=" + mSteadyState);

                switch (mSteadyState) {
                case UNSTEADY:
                    // Waiting for orientation to be steady long enough before we start
                    // processing displacements.
                    if (steady) {
                        mSteadyState = SteadyState.STREADY_TRANS;
                        if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "Going to SteadyState.STEADY_TRANS");
                    } else {
                        // While unsteady the reference follows each new sample, so stillness is
                        // measured from the latest moving point.
                        mStableStart = mCurrentOrientation;
                    }
                    // falls through
                case STREADY_TRANS:
                    if (steady) {
                        if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "currentXYZ.timestamp=" + currentXYZ.timestamp
                                    + ", stableStartXYZ.timestamp=" + stableStartXYZ.timestamp);
                        // 1,600,000,000 ns is 1.6 s of stillness relative to the reference
                        // sample's timestamp before reporting steady.
                        if (currentXYZ.timestamp - stableStartXYZ.timestamp >= 1600000000L) {
                            if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "Going to SteadyState.STEADY");
                            mSteadyState = SteadyState.STEADY;
                            isStateUpdated = true;
                            mCurrentOrientation.setSteady(true);
                        } else {
                            if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "Staying in SteadyState.STEADY_TRANS");
                        }
                    } else {
                        if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "Back to SteadyState.UNSTEADY");
                        mSteadyState = SteadyState.UNSTEADY;
                        mStableStart = mCurrentOrientation;
                    }
                    break;
                case UNSTEADY_TRANS:
                    // We stay in that state for a sufficiently small time.
                    // On timeout, we go back to UNSTEADY state.
                    // The steady flag holds in the window until it times out.
                    mCurrentOrientation.setSteady(true);
                    if (steady) {
                        // Motion that settles again within the window returns to STEADY without a
                        // fresh 1.6 s wait.
                        mSteadyState = SteadyState.STEADY;
                    } else {
                        if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "currentXYZ.timestamp=" + currentXYZ.timestamp
                                    + ", mUnsteadyStartTime=" + mUnsteadyStartTime);
                        // 600,000,000 ns is 0.6 s since the first moving sample; sustained motion
                        // past it drops the steady flag.
                        if (currentXYZ.timestamp - mUnsteadyStartTime >= 600000000L) {
                            mSteadyState = SteadyState.UNSTEADY;
                            mCurrentOrientation.setSteady(false);
                            mStableStart = mCurrentOrientation;
                        } else {
                            if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "Staying in SteadyState.UNSTEADY_TRANS");
                        }
                    }
                    break;
                case STEADY:
                    // Orientation has been stable for long enough that we may process
                    // displacements, if any.
                    // A fresh DeviceOrientation is built per sample, so the flag must be set
                    // again on each sample; it also holds into the grace window.
                    mCurrentOrientation.setSteady(true);
                    if (steady) {
                        if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "Staying in SteadyState.STEADY");
                    } else {
                        if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "Going to SteadyState.UNSTEADY_TRANS");
                        mSteadyState = SteadyState.UNSTEADY_TRANS;
                        mUnsteadyStartTime = currentXYZ.timestamp;
                    }
                    break;
                }
            } else {
                // zero out when not steady
                if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "Reset steady");
                mSteadyState = SteadyState.UNSTEADY;
                mCurrentOrientation.setSteady(false);
                // The reference restarts at the sample with the new orientation.
                mStableStart = mCurrentOrientation;
            }
            // Text comparison covers both orientation and steady flag changes.
            if (!mCurrentOrientation.equals(mPreviousOrientation)) {
                isStateUpdated = true;
            }
        }
        // Do not wait for hysteresis to be certain, rough assumption when proximity
        // and light sensor are reporting:
        // - screen is face down
        // - there is probably something in front of a screen
        // - there is no ambient light
        // - device is flat and steady
        if(mCurrentOrientation.isFaceDownAndSteady() &&
            mIsLuxLow &&
            !mProxLightCovered &&
            !mPreviousProxLightCovered) {
            mProxLightCovered = true;
            isStateUpdated = true;
        }

        if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "isStateUpdated=" + isStateUpdated);

        return isStateUpdated;
    }

    /* Returns true if newData does not differ from oldData more than motionDeltaData. */
    private boolean isSteady(AccData newData, AccData oldData, float[] motionDeltaData) {
        AccData delta = new AccData();
        AccData motionDelta = new AccData(motionDeltaData);
        // Index 3 is the limit on the summed absolute change across all three axes.
        float motionDeltaTotal = motionDeltaData[3];

        delta.x = newData.x - oldData.x;
        delta.y = newData.y - oldData.y;
        delta.z = newData.z - oldData.z;
        delta = delta.abs();

        float deltaTotal = delta.x + delta.y + delta.z;

        if (DEBUG_SPEW) Slog.d("IntelSensingAssist.DeviceState", "delta="+deltaTotal
                    + ", newData - " + newData
                    + ", oldData - " + oldData
                    + ", motionDelta - " + motionDelta
                    + ", motionDeltaTotal=" + motionDeltaTotal);

        // Total must be strictly below its limit, while each axis may equal its own limit.
        return deltaTotal < motionDeltaTotal &&
               delta.x <= motionDelta.x &&
               delta.y <= motionDelta.y &&
               delta.z <= motionDelta.z;
    }

    /**
     * Leaves mStableStart as is, so timing resumes from the old reference.
     */
    public void reset() {
        mSteadyState = SteadyState.UNSTEADY;
        mCurrentOrientation.setSteady(false);
    }

    public boolean isInPocket() {
        return mProxLightCovered;
    }

    public boolean wasInPocket() {
        return mPreviousProxLightCovered;
    }

    public DeviceOrientation getCurrentOrientation() {
        return mCurrentOrientation;
    }

    public DeviceOrientation getPreviousOrientation() {
        return mPreviousOrientation;
    }

    public String toString() {
        return "inPocket=" + mProxLightCovered + ", orientation="
                    + mCurrentOrientation + ", " + mCurrentOrientation.getXYZ();
    }
}
