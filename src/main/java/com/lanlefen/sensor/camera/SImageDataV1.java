package com.lanlefen.sensor.camera;

import java.nio.ByteBuffer;

/**
 * Pixels of one frame and how to read them; times are in nanoseconds.
 */
public class SImageDataV1 {
    public int mWidth;
    public int mHeight;
    public int mImageFormat;
    public int mStride;
    public long mTimeStamp;
    public long mExposureTime;
    public long mRollingShutterSkew;
    public int mDataSize;
    public ByteBuffer mImageData;

    public void allocateDirect(int size) {
        mImageData = ByteBuffer.allocateDirect(size);
        mDataSize = size;
    }
}
