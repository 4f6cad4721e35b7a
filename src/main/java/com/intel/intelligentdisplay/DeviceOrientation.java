/*
 * Sorts one accelerometer sample into flat (1), angled (3) or face down (5). It checks absolute x
 * and y against limits and checks signed z against a bound. The caller sets a steady flag on top,
 * and that flag feeds the text form, equality, hashing and the numeric code.
 */
package com.intel.intelligentdisplay;

public class DeviceOrientation {
    private static final AccData mFaceUp = new AccData(2.6f, 2.6f,  8.9f);
    private static final AccData mFaceUpHys = new AccData(1.4f, 1.4f,  8.7f);
    private static final AccData mFaceDown = new AccData(2.6f, 2.6f, -8.9f);
    private static final AccData mFaceDownHys = new AccData(1.4f, 1.4f, -8.7f);

    // Orientation values: 1 = flat, 3 = angled, 5 = face down
    private int mOrientation = 1;
    private boolean mSteady = false;
    private AccData mXYZ = new AccData();

    public DeviceOrientation() {
    }

    public DeviceOrientation(AccData value) {
        mXYZ = value;
        AccData absValue = value.abs();

        // z is tested signed, not absolute, so its sign separates face up from face down; for
        // example (1.0, -2.0, 9.5) gives |x| 1.0 < 2.6, |y| 2.0 < 2.6 and z 9.5 > 8.9, so it is
        // flat.
        if(absValue.x < mFaceUp.x && absValue.y < mFaceUp.y && mXYZ.z > mFaceUp.z) {
            mOrientation = 1;
        } else if(absValue.x < mFaceDown.x && absValue.y < mFaceDown.y && mXYZ.z < mFaceDown.z) {
            mOrientation = 5;
        } else {
            mOrientation = 3;
        }
    }

    @Override
    public String toString() {
        String value = "";

        switch(mOrientation) {
        case 1:
            value = "Flat";
            break;
        case 3:
            value = "Angled";
            break;
        case 5:
            value = "Face down";
            break;
        }

        if(mSteady) {
            value += " steady";
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        // Equality goes through text, so orientation and steady flag both count, and an object of
        // any type with matching text also compares equal.
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equalsIgnoreSteady(DeviceOrientation other) {
        return mOrientation == other.getOrientation();
    }

    public boolean isAngled() {
        return mOrientation == 3;
    }

    public boolean isFaceDown() {
        return mOrientation == 5;
    }

    public boolean isFlat() {
        // Face down counts as flat here too, so isFlatAndSteady also holds for a steady face-down
        // device.
        return mOrientation == 1 || mOrientation == 5;
    }

    public boolean isSteady() {
        return mSteady;
    }

    public boolean isFlatAndSteady() {
        return isFlat() && isSteady();
    }

    public boolean isFaceDownAndSteady() {
        return isFaceDown() && isSteady();
    }

    public AccData getXYZ() {
        return mXYZ;
    }

    /**
     * A steady flag lowers the code by one, so the six combinations map to 1/0, 3/2 and 5/4.
     */
    public int getValue() {
        int retValue = mOrientation;
        if (mSteady)
            retValue--;
        return retValue;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setSteady(boolean isSteady) {
        mSteady = isSteady;
    }

    /**
     * Stricter x and y limits (1.4 versus 2.6) with a slightly lower z bound (8.7 versus 8.9) apply
     * after an angled sample.
     */
    public void adjustHysteresis() {
        // Tighter limits keep borderline samples angled; for example (2.0, 0.5, 9.5) is flat under
        // the constructor's limits, but 2.0 ≥ 1.4 leaves it angled here.
        AccData absValue = mXYZ.abs();

        if(absValue.x < mFaceUpHys.x && absValue.y < mFaceUpHys.y
                                     && mXYZ.z > mFaceUpHys.z) {
            mOrientation = 1;
        } else if(absValue.x < mFaceDownHys.x && absValue.y < mFaceDownHys.y
                                              && mXYZ.z < mFaceDownHys.z) {
            mOrientation = 5;
        } else {
            mOrientation = 3;
        }
    }
}
