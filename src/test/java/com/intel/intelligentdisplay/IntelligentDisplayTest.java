package com.intel.intelligentdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's jobs, driven as the platform drives it (see PlatformExample). */
@RunWith(RobolectricTestRunner.class)
public class IntelligentDisplayTest {
    /**
     * Each event starts with a space so it can follow a time, as in "1000" + FLAT.
     */
    private static final String FLAT = " acc 0.02 -0.03 9.81";
    private static final String ANGLED = " acc 3.0 4.0 8.2";
    private static final String FACE_DOWN = " acc 0.02 0.03 -9.80";

    private final PlatformExample mPlatform = new PlatformExample();
    private final SensorManager mSensorManager =
            RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);

    @Before
    public void start() throws Exception {
        mPlatform.start();
    }

    /** Plays the lines and returns the timeout the service then gives. */
    private int play(String... lines) throws Exception {
        for (String line : lines) {
            mPlatform.play(line);
        }
        return mPlatform.timeout();
    }

    private int dim() throws Exception {
        return mPlatform.mManager.getDimDuration();
    }

    private boolean sensorsListened() {
        return !shadowOf(mSensorManager).getListeners().isEmpty();
    }

    private boolean receives(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getIntentFilter().hasAction(action));
    }

    @Test
    public void startReadsConfigRegistersAndBinds() throws Exception {
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT}) {
            // A single listener is registered for all three sensors.
            assertTrue(shadowOf(mSensorManager).hasListener(shadowOf(mSensorManager).getListeners().get(0),
                    mSensorManager.getDefaultSensor(type)));
        }
        for (String action : new String[] {Intent.ACTION_USER_SWITCHED, Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_SCREEN_ON}) {
            assertTrue(receives(action));
        }
        assertEquals(Service.START_STICKY, mPlatform.mController.get().onStartCommand(new Intent(), 0, 2));
        // Before any sensor event, the service gives 15000 ms with a 3000 ms dim.
        assertEquals(15000, mPlatform.timeout());
        assertEquals(3000, dim());
    }

    @Test
    public void timeoutFollowsOrientation() throws Exception {
        assertEquals(60000, play("0" + ANGLED, "0 touch"));
        assertEquals(1, mPlatform.mTimeoutChanges);
        // Angled to flat counts from now: 1000 ms since the touch.
        assertEquals(16000, play("1000" + FLAT));
        assertEquals(16000, play("1400" + FLAT, "1800" + FLAT, "2200" + FLAT));
        // Still for 1.6 s: the steady flat timeout, counted from now.
        assertEquals(7600, play("2600" + FLAT));
        assertEquals(60000, play("3000" + ANGLED));
        // The changes came at 0, 1000, 2600 and 3000 ms; repeated flat samples add none.
        assertEquals(4, mPlatform.mTimeoutChanges);
    }

    @Test
    public void userActivityRaisesOverrides() throws Exception {
        // The first touch on flat raises the flat override, and only once.
        assertEquals(30000, play("0" + FLAT, "0 touch"));
        // A second touch on flat raises nothing.
        assertEquals(30000, play("1000 touch"));
        // A touch while dimming (the last 3000 ms) raises it again.
        assertEquals(45000, play("29000 touch"));
        // Angled to flat clears the overrides.
        assertEquals(15000 + 1000, play("29500" + ANGLED, "30000" + FLAT));
        // A touch soon after an automatic screen-off raises the current orientation's override.
        assertEquals(60000, play("31000" + ANGLED));
        // 89000 is 60000 ms after the touch at 29000, so this screen-off counts as automatic; the
        // screen comes on 1000 ms later.
        play("89000 screen off", "90000 screen on");
        assertEquals(120000, play("91000 touch"));
        // A second touch under the raised timeout raises nothing.
        assertEquals(120000, play("91500 touch"));
        // Never past the maximum.
        assertEquals(180000, play("300000" + FLAT));
    }

    @Test
    public void pocketShortensTimeout() throws Exception {
        assertEquals(30000, play("0" + FLAT, "0 touch"));
        int changes = mPlatform.mTimeoutChanges;
        // Covered: the detect time plus the fast dim, from now.
        assertEquals(1000 + 1000 + 1000, play("1000 prox 0"));
        assertEquals(1000, dim());
        assertEquals(changes + 1, mPlatform.mTimeoutChanges);
        // Uncovering restores the flat override and the 3000 ms dim.
        assertEquals(30000, play("2000 prox 5"));
        assertEquals(3000, dim());
    }

    @Test
    public void faceDownInTheDarkCountsAsCovered() throws Exception {
        assertEquals(15000, play("0" + FLAT, "0 touch", "1000 light 2", "1000" + FACE_DOWN, "1800" + FACE_DOWN));
        // The device becomes steady face down 1600 ms after the first face-down sample; 2600 is
        // the time since the touch.
        assertEquals(1000 + 2600 + 1000, play("2600" + FACE_DOWN));
        assertEquals(1000, dim());
    }

    @Test
    public void screenOffAndOn() throws Exception {
        // The touch at 28000 falls within the dim of the 30000 ms timeout.
        assertEquals(45000, play("0" + FLAT, "0 touch", "28000 touch"));
        // A manual screen-off clears the overrides: the next touch is a first touch again.
        play("30000 screen off");
        assertFalse(sensorsListened());
        assertEquals(30000, play("31000 touch"));
        play("31500 screen on");
        assertTrue(sensorsListened());
        // A screen-on long after an automatic screen-off clears them too.
        assertEquals(45000, play("32000 touch", "60000 touch"));
        // 105000 is 45000 ms after the touch at 60000, so this screen-off counts as automatic;
        // here the screen comes on 6000 ms later.
        play("105000 screen off", "111000 screen on");
        assertEquals(30000, play("111500 touch"));
    }

    @Test
    public void userSwitchReloadsSettings() throws Exception {
        assertEquals(30000, play("0 user switch", "0" + FLAT, "0 touch"));
    }

    @Test
    public void destroyUnregisters() {
        mPlatform.mController.destroy();
        assertFalse(sensorsListened());
        // After destroy, no receivers are registered.
        assertFalse(receives(Intent.ACTION_USER_SWITCHED) || receives(Intent.ACTION_SCREEN_OFF));
    }
}
