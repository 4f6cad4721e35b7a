/*
 * Stands in for the platform around the IntelligentDisplay service under Robolectric: start
 * registers the sensors, lets simulated boot time pass, creates, starts and binds the service and
 * calls init, after which play feeds one event line at a time and timeout asks for the current
 * screen timeout. start must run before play or timeout, since it sets mController, mManager and
 * mStart. Time moves only by idling the main looper, which advances SystemClock.uptimeMillis, so
 * each line's time is turned into an uptime offset from mStart. IntelligentDisplayTest reuses
 * start, play, timeout and reads mManager and mTimeoutChanges.
 */
package com.intel.intelligentdisplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IAutoTimeoutManager;
import android.os.IAutoTimeoutManagerCallbacks;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Plays the platform's part for IntelligentDisplay under Robolectric: starts and binds the
 * service, calls init with callbacks that print, and plays a file of events, one a line, each
 * starting with its time in ms from the start: "acc x y z", "prox v", "light v", "touch" (user
 * activity), "screen off", "screen on", "user switch". Lines starting with # are skipped.
 *
 *   mvn -q test -Dtest=PlatformExample -Devents=FILE [-Dpersist.isa.debug=1] [-Dpersist.isa.debugs.spew=1]
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformExample {
    /** The platform starts the service this long after boot. */
    private static final long BOOT_TIME = 10000;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SensorManager mSensorManager = mContext.getSystemService(SensorManager.class);
    ServiceController<IntelligentDisplay> mController;
    IAutoTimeoutManager mManager;
    /**
     * Counts onTimeoutChanged callbacks since init.
     */
    int mTimeoutChanges = 0;
    /**
     * Uptime in ms when the service was created; event times are offsets from it.
     */
    private long mStart;
    /**
     * Uptime of the last touch, 0 until one is played; timeout passes it again.
     */
    private long mLastUser = 0;

    @Test
    public void run() throws Exception {
        // Copies either debug property given on the command line into the emulated system
        // properties and sends log output to stdout.
        for (String name : new String[] {"persist.isa.debug", "persist.isa.debugs.spew"}) {
            if (System.getProperty(name) != null) {
                ShadowSystemProperties.override(name, System.getProperty(name));
                ShadowLog.stream = System.out;
            }
        }
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                play(line);
                System.out.println(String.format("%-28s timeout %6d ms, dim %4d ms",
                        line.trim(), timeout(), mManager.getDimDuration()));
            }
        }
    }

    void start() throws Exception {
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT}) {
            shadowOf(mSensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        // Moves uptime forward by BOOT_TIME before the service starts, so mStart is 10000 ms
        // rather than 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BOOT_TIME));
        mStart = SystemClock.uptimeMillis();
        // Creates the service, then delivers a start command with flags 0 and start id 1.
        mController = Robolectric.buildService(IntelligentDisplay.class).create().startCommand(0, 1);
        mManager = IAutoTimeoutManager.Stub.asInterface(mController.get().onBind(new Intent()));
        // Each callback bumps mTimeoutChanges and prints a line, which the run output shows under
        // the event that caused it.
        mManager.init(new IAutoTimeoutManagerCallbacks.Stub() {
            @Override
            public void onTimeoutChanged() {
                mTimeoutChanges++;
                System.out.println("  onTimeoutChanged");
            }
        });
    }

    void play(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        long time = Long.parseLong(words[0]);
        // Advances the clock to the line's time, running any main-looper work due on the way; with
        // mStart 10000 and uptime 11000, "2600 acc ..." idles 1600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mStart + time - SystemClock.uptimeMillis()));
        switch (words[1]) {
        case "acc":
            // The sensor timestamp is the line's own time in ns, so it counts from 0 rather than
            // from boot.
            sensorEvent(Sensor.TYPE_ACCELEROMETER, time, words[2], words[3], words[4]);
            break;
        case "prox":
            sensorEvent(Sensor.TYPE_PROXIMITY, time, words[2]);
            break;
        case "light":
            sensorEvent(Sensor.TYPE_LIGHT, time, words[2]);
            break;
        case "touch":
            // A touch records the current uptime and reports it through getScreenTimeout, as the
            // platform does on user activity.
            mLastUser = SystemClock.uptimeMillis();
            mManager.getScreenTimeout(mLastUser);
            break;
        case "screen":
            // Any word other than "off" sends a screen-on.
            broadcast(words[2].equals("off") ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON);
            break;
        case "user":
            broadcast(Intent.ACTION_USER_SWITCHED);
            break;
        default:
            throw new IllegalArgumentException("Unknown event: " + line);
        }
    }

    /** The platform asks on each user activity; asking again with the same time changes nothing. */
    int timeout() throws Exception {
        return mManager.getScreenTimeout(mLastUser);
    }

    private void sensorEvent(int type, long time, String... values) {
        // A value that is not a number throws NumberFormatException.
        float[] floats = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            floats[i] = Float.parseFloat(values[i]);
        }
        Sensor sensor = mSensorManager.getDefaultSensor(type);
        shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(floats).setTimestamp(time * 1000000L).build(), sensor);
    }

    private void broadcast(String action) {
        mContext.sendBroadcast(new Intent(action));
        // Broadcast receivers run on the main looper, so idling here makes their effect visible
        // before play returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
