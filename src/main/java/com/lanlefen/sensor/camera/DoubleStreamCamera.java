/*
 * Captures one camera as two streams: a YUV ImageReader at SLAM size and a SurfaceTexture bound to
 * an external OES texture at RGB size. YUV frames are copied by extract into a three-slot ring of
 * SImageV1 records, and each filled slot index is posted to mImageProcessHandler. startPreview
 * creates both targets and passes their surfaces to the base class, and closeCamera releases them.
 * doCommand lets a caller toggle a flag, set the texture id, latch frames, read the texture
 * timestamp, and block until the frame listener signals the next frame.
 */
package com.lanlefen.sensor.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.lanlefen.service.common.util.LogUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DoubleStreamCamera extends ColorCamera {
    private SurfaceTexture mSurfaceTexture;
    private ImageReader mImageReader;
    private Surface mSurface;
    public AtomicBoolean mImageReaderActive = new AtomicBoolean(false);
    private int mOESTextureId = 0;
    private boolean mIsSurfaceTextureUpdate = false;
    /**
     * Nanoseconds: command 6 divides by 1,000,000, so it waits at most 33 ms.
     */
    private static final long MAX_WAIT_TIME = 33000000;  //33ms
    private Lock mSurfaceTextureLock = new ReentrantLock();
    private Condition mSurfaceTextureCondition = mSurfaceTextureLock.newCondition();

    public DoubleStreamCamera(Context context, int cameraType) {
        super(context, cameraType);

        // set default width & height
        mSLAMWidth = 640;
        mSLAMHeight = 480;
        mSLAMStride = mSLAMWidth;

        // Three slots, matching the modulo 3 used when advancing fillIndex in the image listener.
        for (int i = 0; i < 3; i++) {
            SImageV1 newImage = new SImageV1();
            SImageDataV1 data = new SImageDataV1();
            SImageDataV2 data2 = new SImageDataV2();

            // extract overwrites this stream type with 100 when mCameraType is 0.
            newImage.mCameraStreamType = 2002;
            newImage.mImageDataList.add(data);
            newImage.mImageData2List.add(data2);

            mSImageList.add(newImage);
        }
    }

    int mCount = 0;
    long mStarttime = 0;
    long mElapsetime = 0;
    double mFPS = 0;
    /**
     * The first call stores the start time, and the next 49 calls raise mCount to 50. The call
     * after that measures 50 frame intervals, so 50 intervals over 1.667 s logs about 30 fps, then
     * the cycle restarts.
     */
    private void countFPS() {
        if (mCount == 0) {
            mStarttime = SystemClock.elapsedRealtimeNanos();
            mCount++;
        } else if (mCount == 50) {
            mCount = 0;
            mElapsetime = SystemClock.elapsedRealtimeNanos() - mStarttime;
            mFPS = 50 / (mElapsetime / 1e9);
            LogUtils.LOGI("surfacetexture fps:" + mFPS);
        } else {
            mCount++;
        }
    }
    private SurfaceTexture.OnFrameAvailableListener mOnFrameListener =
            new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            countFPS();
            // Wakes command 6, which waits for the next frame.
            mSurfaceTextureLock.lock();
            try {
                mSurfaceTextureCondition.signalAll();
            } finally {
                mSurfaceTextureLock.unlock();
            }
        }
    };

    @Override
    public void startPreview() {
        LogUtils.LOGI("start mul preview for remote service");

        mImageReader = CameraHelpler.createImageReader(mSLAMWidth, mSLAMHeight,
                ImageFormat.YUV_420_888,
                5, mOnImageAvailableListenerClient, mBackgroundHandler);

        // Reads mOESTextureId at this moment, so command 4 must arrive before startPreview or
        // texture id 0 is used.
        mSurfaceTexture = CameraHelpler.createSurfaceTexture
                (mOESTextureId, mRGBWidth, mRGBHeight, mOnFrameListener);
        mSurface = CameraHelpler.createSurface(mSurfaceTexture);

        // Both surfaces go to the base class in one list, so the device feeds the reader and the
        // texture together.
        startPreview(Arrays.asList(mImageReader.getSurface(), mSurface));
    }

    @Override
    public void doCommand(int cmd, ByteBuffer buff) {
        switch(cmd) {
            case 1:
                mImageReaderActive.set(false);
                break;

            case 2:
                mImageReaderActive.set(true);
                break;

            case 3:
                // latch the newest frame into the OES texture
                if (mSurfaceTexture != null) {
                    try {
                        // Android requires this on the thread whose GL context owns the OES
                        // texture, so command 3 must come from that thread. A failure clears the
                        // flag, which makes command 6 skip its wait.
                        mSurfaceTexture.updateTexImage();
                        mIsSurfaceTextureUpdate = true;
                    } catch (RuntimeException e) {
                        LogUtils.LOGW("updateTexImage failed " + e.getMessage());
                        mIsSurfaceTextureUpdate = false;
                    }
                }
                break;

            case 4:
                // OES texture id is passed in the buffer
                if (buff == null) {
                    LogUtils.LOGE("oes texid msg buffer is null");
                    return;
                }

                // Reads four bytes from the buffer's current position and advances it.
                mOESTextureId = buff.getInt();
                break;

            case 5:
                if (mSurfaceTexture != null) {
                    // The value is only fresh after command 3 has latched a frame.
                    mSurfaceTextureTimestamp = mSurfaceTexture.getTimestamp();
                }
                break;

            case 6:
                // Waits only after a successful latch, otherwise it returns at once. The await
                // result is ignored, so a timeout, a signal and a spurious wake all look the same
                // to the caller.
                if(mIsSurfaceTextureUpdate) {
                    mSurfaceTextureLock.lock();
                    try {
                        mSurfaceTextureCondition.await(MAX_WAIT_TIME / 1000000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        mSurfaceTextureLock.unlock();
                    }
                }
                break;

            default:
                break;
        }
    }
    @Override
    public void closeCamera() {
        super.closeCamera();
        CameraHelpler.releaseImageReader(mImageReader);
        mImageReader = null;
        CameraHelpler.releaseSurfaceTexture(mSurfaceTexture);
        mSurfaceTexture = null;
        CameraHelpler.releaseSurface(mSurface);
        mSurface = null;
        // The context is dropped, so this object should not be restarted after closing.
        mContext = null;
    }

    private ImageReader.OnImageAvailableListener mOnImageAvailableListenerClient =
        new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {

                // acquireLatestImage discards any older queued images, keeping only the newest.
                Image yuvImage = imageReader.acquireLatestImage();
                // drop the frame if the next slot is still being processed
                if (yuvImage != null) {
                    // When the next slot is the one the handler is processing, the frame is
                    // skipped rather than overwriting data in use. The image is closed in either
                    // case, returning its buffer to the reader's pool of five.
                    if (fillIndex != processIndex) {
                        extract(yuvImage, mSImageList.get(fillIndex));
                        Message msg = Message.obtain();
                        msg.arg1 = fillIndex;
                        // Advances only after extract fills the slot, so the message carries the
                        // index of completed data.
                        fillIndex = (fillIndex + 1) % 3;

                        if (mImageProcessHandler != null)
                            mImageProcessHandler.sendMessage(msg);
                    }
                    yuvImage.close();
                }
            }
        };

    @Override
    protected void extract(Image image, SImageV1 imagerData){
        // check stride
        mSLAMStride = CameraUtils.getYUV420Stride(image);

        // YUV 4:2:0 size is stride × height × 1.5, e.g. 640 × 480 × 3 / 2 = 460800 bytes.
        mImageBufferSize = mSLAMStride * mSLAMHeight * 3 / 2;

        SImageDataV1 data = imagerData.mImageDataList.get(0);

        // The buffer only grows; a smaller frame reuses the larger allocation.
        if (data.mDataSize < mImageBufferSize) {
            data.allocateDirect(mImageBufferSize);
        }
        if (mCameraType == 0) {
            imagerData.mCameraStreamType = 100;
        }
        data.mWidth = mSLAMWidth;
        data.mHeight = mSLAMHeight;
        data.mImageFormat = CameraUtils.getYUV420Format(image);
        data.mStride = mSLAMStride;
        data.mTimeStamp = image.getTimestamp();

        if (mTimeStampSource == 0) {
            // The offset is found once. If the sensor timestamp is within the threshold of uptime
            // or wall-clock time in nanoseconds, the offset moves it onto the elapsedRealtimeNanos
            // base.
            if (mTimeStampOffset < 0) {
                if (Math.abs(data.mTimeStamp - SystemClock.uptimeMillis() * 1000 * 1000) < mTimeStampThreshold) {
                    mTimeStampOffset = SystemClock.elapsedRealtimeNanos() - data.mTimeStamp;
                    Log.i("camtrace", "set offset due to uptimeMillis with ret: " + mTimeStampOffset);
                } else if (Math.abs(data.mTimeStamp - System.currentTimeMillis() * 1000 * 1000) < mTimeStampThreshold) {
                    mTimeStampOffset = SystemClock.elapsedRealtimeNanos() - data.mTimeStamp;
                    Log.i("camtrace", "set offset due to currentTimeMillis with ret: " + mTimeStampOffset);
                }
            }
            data.mTimeStamp += mTimeStampOffset;
        }

        // Null capture results from the base class fall back to 0.
        data.mExposureTime = mCurExposureTime == null ? 0 : mCurExposureTime;
        data.mRollingShutterSkew = mRollingShutterSkew == null ? 0 : mRollingShutterSkew;

        // Copies the image planes into the slot's buffer sized above.
        CameraUtils.getYUV420Data(image, data.mImageData);

        SImageDataV2 data2 = imagerData.mImageData2List.get(0);
        data2.mLensAperture = mLensAperture == null ? 0.0f : mLensAperture;
        data2.mSensitivity = mSensitivity == null ? 0 : mSensitivity;
    }
}
