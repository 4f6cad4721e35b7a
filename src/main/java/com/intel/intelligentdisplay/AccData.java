package com.intel.intelligentdisplay;

/**
 * One accelerometer sample in m/s^2, with the sensor event's timestamp in nanoseconds.
 */
public class AccData {
    public float x;
    public float y;
    public float z;
    public long timestamp;

    public AccData() {
    }

    public AccData(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Takes the first three values, e.g. a sensor event's x, y and z.
     */
    public AccData(float[] values) {
        // The array needs at least three values, or this throws; any values past the third are
        // ignored.
        this(values[0], values[1], values[2]);
    }

    public AccData(float[] values, long timestamp) {
        this(values);
        this.timestamp = timestamp;
    }

    public AccData abs() {
        AccData value = new AccData(Math.abs(x), Math.abs(y), Math.abs(z));
        // The copy keeps the sample's timestamp; only the signs of the axes change.
        value.timestamp = timestamp;
        return value;
    }

    /**
     * A sample is broken when any axis is not a finite number.
     */
    public boolean isValid() {
        // isFinite is false for NaN and for both infinities.
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y + ", z=" + z;
    }
}
