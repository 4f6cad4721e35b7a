/*
 * Drives one DeviceState per test with Robolectric-built sensor events and checks how
 * DeviceOrientation sorts samples into orientations and how steadiness is gained, kept, lost and
 * reset. The helper event builds a SensorEvent from a sensor type, a time in ms and values, hands
 * it to updateState and returns whether updateState reported a change; acc narrows that to
 * accelerometer samples lying flat. JUnit creates a new instance for each test, so every test
 * starts from a fresh mState with no history.
 */
package com.intel.intelligentdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The orientation and steadiness rules that the service's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    private final DeviceState mState = new DeviceState(RuntimeEnvironment.getApplication());

    private static int orientation(float x, float y, float z) {
        return new DeviceOrientation(new AccData(x, y, z)).getOrientation();
    }

    /**
     * Sensor timestamps are in nanoseconds, so the test's millisecond times are multiplied by
     * 1000000.
     */
    private boolean event(int type, long ms, float... values) {
        return mState.updateState(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
                .setValues(values).setTimestamp(ms * 1000000L).build());
    }

    private boolean acc(long ms, float x, float y) {
        // z is fixed at 9.8, so only x and y move and the device stays flat.
        return event(Sensor.TYPE_ACCELEROMETER, ms, x, y, 9.8f);
    }

    private boolean steady() {
        return mState.getCurrentOrientation().isSteady();
    }

    /** Still from 0 ms, steady at 1600 ms. */
    private void becomeSteady() {
        // Three still samples 800 ms apart; the expectation is that only the one 1600 ms after the
        // first reports a change and makes the state steady.
        acc(0, 0, 0);
        acc(800, 0, 0);
        assertTrue(acc(1600, 0, 0));
        assertTrue(steady());
    }

    @Test
    public void orientationLimits() {
        // Samples at the edges: the test expects 1 for a 2.5 tilt on both axes with z 9.0, 3 once
        // x reaches 2.6 or z falls to 8.9 either way up, and 5 for the face-down form of the first
        // sample.
        assertEquals(1, orientation(2.5f, -2.5f, 9.0f));
        assertEquals(3, orientation(2.6f, 0, 9.5f));
        assertEquals(3, orientation(0, 0, 8.9f));
        assertEquals(5, orientation(0, -2.5f, -9.0f));
        assertEquals(3, orientation(0, 0, -8.9f));

        // After an angled sample: x and y under 1.4, z past 8.7.
        DeviceOrientation hysteresis = new DeviceOrientation(new AccData(1.3f, 0, -8.8f));
        hysteresis.adjustHysteresis();
        assertTrue(hysteresis.isFaceDown());
        event(Sensor.TYPE_ACCELEROMETER, 0, 2.0f, 0, 9.5f);
        assertTrue(mState.getCurrentOrientation().isFlat());
        // After the angled 3.0 sample, the same 2.0/9.5 values that read as flat at 0 ms are
        // expected to stay angled at 200 ms, so the previous orientation changes the limits.
        event(Sensor.TYPE_ACCELEROMETER, 100, 3.0f, 0, 9.0f);
        event(Sensor.TYPE_ACCELEROMETER, 200, 2.0f, 0, 9.5f);
        assertTrue(mState.getCurrentOrientation().isAngled());
    }

    @Test
    public void valueAndEqualityFollowSteadyFlag() {
        DeviceOrientation flat = new DeviceOrientation(new AccData(0, 0, 9.8f));
        DeviceOrientation faceDown = new DeviceOrientation(new AccData(0, 0, -9.8f));
        assertEquals(1, flat.getValue());
        assertEquals(3, new DeviceOrientation(new AccData(9.8f, 0, 0)).getValue());
        assertTrue(faceDown.isFlat());
        // While neither is steady, any sample within the flat limits is expected to equal another
        // flat one.
        assertEquals(flat, new DeviceOrientation(new AccData(1, 1, 9.5f)));

        flat.setSteady(true);
        faceDown.setSteady(true);
        assertEquals(0, flat.getValue());
        assertEquals(4, faceDown.getValue());
        assertTrue(faceDown.isFlatAndSteady());
        // The steady flag takes part in equals, so a steady flat orientation differs from a fresh
        // flat one unless equalsIgnoreSteady is used.
        assertNotEquals(flat, new DeviceOrientation(new AccData(0, 0, 9.8f)));
        assertTrue(flat.equalsIgnoreSteady(new DeviceOrientation(new AccData(0, 0, 9.8f))));
    }

    @Test
    public void eachAxisMayReachItsLimitButTheTotalMustStayUnder() {
        acc(0, 0, 0);
        acc(1600, 0.3f, 0);
        assertTrue(steady());
        // 0.3 on x alone keeps the state steady, but 0.25 on both axes held for 600 ms is expected
        // to end it.
        acc(1800, 0.25f, 0.25f);
        acc(2400, 0.25f, 0.25f);
        assertFalse(steady());
    }

    @Test
    public void steadyAfterStillnessAndKeptThroughASingleMove() {
        acc(0, 0, 0);
        // At 1500 ms the stillness is too short; at 1600 ms it is enough.
        assertFalse(acc(1500, 0, 0));
        assertFalse(steady());
        assertTrue(acc(1600, 0, 0));
        assertTrue(steady());

        assertFalse(acc(1800, 1, 0));
        assertTrue(steady());
        assertFalse(acc(2000, 0, 0));
        assertTrue(steady());
    }

    @Test
    public void sustainedMotionLosesSteady() {
        becomeSteady();
        acc(1800, 1, 0);
        acc(2000, 1, 1);
        assertTrue(steady());
        // Two moved samples keep steadiness; the expectation is that four in a row, through 2400
        // ms, end it.
        acc(2200, 1, 1);
        acc(2400, 1, 1);
        assertFalse(steady());
    }

    @Test
    public void resetKeepsTheStillnessReference() {
        becomeSteady();
        // reset clears steadiness, but the stillness start at 0 ms is kept, so one more still
        // sample at 1800 ms restores it.
        mState.reset();
        assertFalse(steady());
        acc(1800, 0, 0);
        assertTrue(steady());
    }

    @Test
    public void invalidSampleChangesNothing() {
        becomeSteady();
        DeviceOrientation current = mState.getCurrentOrientation();
        DeviceOrientation previous = mState.getPreviousOrientation();
        // A NaN axis makes updateState return false, and assertSame checks that the very same
        // orientation objects are kept, not just equal ones.
        assertFalse(event(Sensor.TYPE_ACCELEROMETER, 1800, Float.NaN, 0, 9.8f));
        assertSame(current, mState.getCurrentOrientation());
        assertSame(previous, mState.getPreviousOrientation());
    }

    @Test
    public void proximityEdgesAndLight() {
        // A proximity reading of 0 counts as in the pocket and 0.5 as out of it; wasInPocket
        // follows the reading before, and a light reading is expected to report no change.
        assertTrue(event(Sensor.TYPE_PROXIMITY, 0, 0));
        assertTrue(mState.isInPocket());
        assertFalse(mState.wasInPocket());
        assertTrue(event(Sensor.TYPE_PROXIMITY, 100, 0.5f));
        assertFalse(mState.isInPocket());
        assertTrue(mState.wasInPocket());

        assertFalse(event(Sensor.TYPE_LIGHT, 200, 2));
    }
}
