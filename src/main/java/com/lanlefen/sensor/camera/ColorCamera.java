/*
 * Subclasses hand their output surfaces to startPreview(List), which picks a camera by facing,
 * notes its timestamp source and opens it; the device and session callbacks then run on the
 * background thread and end in a repeating preview request, whose results mCaptureCallback stores
 * in the volatile metadata fields. A slot index posted as arg1 to mImageProcessHandler reaches the
 * listener on the second thread, and processIndex names that slot for the length of the call. The
 * ring, both indices and the metadata are shared by these threads. closeCamera is the last call.
 */
package com.lanlefen.sensor.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.lanlefen.service.common.util.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera2 base: opens the camera of mCameraType, streams a repeating preview to the surfaces a
 * subclass gives, keeps each capture's metadata, and hands every filled ring slot to the listener
 * on its own processing thread.
 */
public abstract class ColorCamera {

    /**
     * Receives each filled slot on the processing thread; the slot is not refilled meanwhile.
     */
    public interface ImageProcessListener {
        /**
         * The object passed is the list's own slot, not a copy, so a listener that keeps it past
         * the call sees the slot's later contents.
         */
        void onImageProcess(SImageV1 image);
    }

    protected Context mContext;
    protected int mCameraType;

    protected int mSLAMWidth;
    protected int mSLAMHeight;
    protected int mSLAMStride;
    protected int mRGBWidth = 1280;
    protected int mRGBHeight = 720;
    protected int mImageBufferSize;

    /**
     * The ring: fillIndex is the next slot to fill, processIndex the slot being processed, -1 for
     * none.
     */
    protected List<SImageV1> mSImageList = new ArrayList<>();
    protected volatile int fillIndex = 0;
    /**
     * processIndex is written on the processing thread and read by whichever thread fills slots,
     * so both indices are volatile.
     */
    protected volatile int processIndex = -1;

    /**
     * The camera's SENSOR_INFO_TIMESTAMP_SOURCE; 0 (unknown) makes extract shift timestamps by
     * mTimeStampOffset, which is negative until set. The threshold is 1 s in nanoseconds.
     */
    protected int mTimeStampSource;
    protected long mTimeStampOffset = -1;
    protected long mTimeStampThreshold = 1000L * 1000 * 1000;

    /**
     * From the latest capture result; null until one arrives.
     */
    protected volatile Long mCurExposureTime;
    protected volatile Long mRollingShutterSkew;
    protected volatile Float mLensAperture;
    protected volatile Integer mSensitivity;
    protected long mSurfaceTextureTimestamp;

    /**
     * Camera and capture callbacks run on the background thread; the listener runs on the
     * processing thread, so a slow listener does not hold up capture results.
     */
    private final HandlerThread mBackgroundThread = new HandlerThread("CameraBackground");
    private final HandlerThread mImageProcessThread = new HandlerThread("CameraImageProcess");
    protected Handler mBackgroundHandler;
    protected Handler mImageProcessHandler;

    private volatile ImageProcessListener mImageProcessListener;
    /**
     * Set on the background thread and cleared by closeCamera on the caller's thread, hence
     * volatile.
     */
    private volatile CameraDevice mCameraDevice;
    private volatile CameraCaptureSession mCaptureSession;

    /**
     * Each thread is started before getLooper is called, because getLooper returns null for a
     * thread that has not been started.
     */
    public ColorCamera(Context context, int cameraType) {
        mContext = context;
        mCameraType = cameraType;
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        mImageProcessThread.start();
        // msg.arg1 is the filled slot.
        mImageProcessHandler = new Handler(mImageProcessThread.getLooper(), msg -> {
            // The slot stays marked busy from here until the listener returns; e.g. while slot 0's
            // listener runs, processIndex is 0, and a filler that checks it can skip that slot.
            processIndex = msg.arg1;
            // Reading the volatile field once means a concurrent setImageProcessListener(null)
            // cannot null it between the check and the call.
            ImageProcessListener listener = mImageProcessListener;
            if (listener != null) {
                listener.onImageProcess(mSImageList.get(msg.arg1));
            }
            processIndex = -1;
            // Returning true marks the message handled, so the Handler's own handleMessage is not
            // called.
            return true;
        });
    }

    public void setImageProcessListener(ImageProcessListener listener) {
        mImageProcessListener = listener;
    }

    public abstract void startPreview();

    public abstract void doCommand(int cmd, ByteBuffer buff);

    /**
     * Fills imagerData from the reader's image; it runs wherever the subclass calls it, reading
     * the metadata fields as they stand then.
     */
    protected abstract void extract(Image image, SImageV1 imagerData);

    /**
     * Opens the first camera facing the way mCameraType names (0 the back camera, else the front
     * one) and runs a repeating preview capture to all the surfaces.
     */
    protected void startPreview(final List<Surface> surfaces) {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        // mCameraType 0 selects the back camera; any other value, e.g. 1 or 2, selects the front
        // one.
        int facing = mCameraType == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing == null || lensFacing != facing) {
                    continue;
                }
                Integer source = characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
                // A camera that does not report the key is treated as 0 (unknown), so its
                // timestamps get shifted.
                mTimeStampSource = source == null ? 0 : source;
                manager.openCamera(id, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        mCameraDevice = camera;
                        createCaptureSession(camera, surfaces);
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        camera.close();
                        mCameraDevice = null;
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        LogUtils.LOGE("camera " + camera.getId() + " error " + error);
                        camera.close();
                        mCameraDevice = null;
                    }
                }, mBackgroundHandler);
                // openCamera is asynchronous; returning here means only the first matching camera
                // is ever opened, and any failure arrives later in onError.
                return;
            }
            // Reached only when no camera faces the wanted way; callers learn of it through this
            // log alone.
            LogUtils.LOGE("no camera of type " + mCameraType);
        } catch (CameraAccessException | SecurityException e) {
            LogUtils.LOGE("open camera failed " + e.getMessage());
        }
    }

    private void createCaptureSession(final CameraDevice camera, final List<Surface> surfaces) {
        try {
            camera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCaptureSession = session;
                    try {
                        // Every configured surface is a target, so each preview frame goes to all
                        // of them; a target that was not in the session's output list would make
                        // the request fail.
                        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface surface : surfaces) {
                            builder.addTarget(surface);
                        }
                        session.setRepeatingRequest(builder.build(), mCaptureCallback, mBackgroundHandler);
                        // DoubleStreamCameraTest waits for this exact message, so changing its
                        // wording stalls that test's startup.
                        LogUtils.LOGI("camera " + camera.getId() + " streaming to " + surfaces.size() + " surfaces");
                    } catch (CameraAccessException | IllegalStateException e) {
                        LogUtils.LOGE("start repeating request failed " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Nothing is retried: the camera stays open with no stream until closeCamera.
                    LogUtils.LOGE("configure capture session failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtils.LOGE("create capture session failed " + e.getMessage());
        }
    }

    /**
     * Runs on the background thread for every completed capture; nothing pairs a result with its
     * image, so extract reads whichever result came last.
     */
    protected final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // result.get returns null when the device leaves a key out, so each field can go back
            // to null.
            mCurExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            mRollingShutterSkew = result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW);
            mLensAperture = result.get(CaptureResult.LENS_APERTURE);
            mSensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
        }
    };

    /**
     * Stops the capture, closes the camera and ends both threads; the object is not started again.
     */
    public void closeCamera() {
        // Reading and clearing each reference before closing makes a second closeCamera call skip
        // the session and device.
        CameraCaptureSession session = mCaptureSession;
        mCaptureSession = null;
        if (session != null) {
            session.close();
        }
        CameraDevice camera = mCameraDevice;
        mCameraDevice = null;
        if (camera != null) {
            camera.close();
        }
        // quitSafely still runs messages already due, such as a pending slot for the listener;
        // later posts to either handler are dropped.
        mBackgroundThread.quitSafely();
        mImageProcessThread.quitSafely();
    }
}
