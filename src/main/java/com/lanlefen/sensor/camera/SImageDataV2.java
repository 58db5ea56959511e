package com.lanlefen.sensor.camera;

/**
 * Lens and sensor settings the frame was captured with.
 */
public class SImageDataV2 {
    public float mLensAperture;
    public int mSensitivity;
}
