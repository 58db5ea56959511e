/*
 * Robolectric tests for DoubleStreamCamera, a ColorCamera subclass. CameraFrame makes every image
 * the shadow ImageReader produces return test-built planes; startBackCamera registers a back
 * camera with a chosen timestamp source, records the surfaces the camera streams to and waits for
 * the streaming log; frame() posts once to the first surface, which yields one image. Filled slots
 * collect in processed through the listener. Tests cover the copied bytes and metadata, dropping a
 * frame whose slot is busy, timestamp shifting and the command codes, and close() shuts the camera
 * after each one.
 */
package com.lanlefen.sensor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.SystemClock;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DoubleStreamCameraTest.CameraFrame.class)
public class DoubleStreamCameraTest {

    /**
     * 704 exceeds the 640-pixel width, so each Y row carries 64 bytes of padding that the copy
     * must keep.
     */
    private static final int STRIDE = 704;

    /** What the camera sensor writes into each frame: YUV planes, 640x480 at row stride 704. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class CameraFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Set by the test thread and read on the image thread, hence static and volatile.
         */
        static volatile Image.Plane[] planes;

        @Implementation
        protected Image.Plane[] getPlanes() {
            return planes;
        }
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /**
     * Even indexes hold value and odd ones value + 1, e.g. 10, 11, 10, 11, so the checks can tell
     * where a byte came from; absolute puts leave the position at 0.
     */
    private static ByteBuffer filled(int size, int value) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < size; i++) {
            buffer.put(i, (byte) (value + i % 2));
        }
        return buffer;
    }

    /**
     * Chroma pixel stride 1 selects YV12; each chroma plane has 240 rows at row stride 352,
     * matching the 320-pixel chroma width plus padding.
     */
    private static Image.Plane[] planarPlanes() {
        return new Image.Plane[]{plane(filled(STRIDE * 480, 0), STRIDE, 1),
                plane(filled(STRIDE * 240 / 2, 0), STRIDE / 2, 1), plane(filled(STRIDE * 240 / 2, 0), STRIDE / 2, 1)};
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<SImageV1> processed = new LinkedBlockingQueue<>();
    private List<Surface> streams;
    private DoubleStreamCamera camera;

    /**
     * The override records the surfaces before the real open; the wait is at most 100 polls of 10
     * ms, about one second.
     */
    private void startBackCamera(int timestampSource) throws Exception {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, timestampSource);
        shadowOf(manager).addCamera("0", characteristics);
        camera = new DoubleStreamCamera(context, 0) {
            @Override
            protected void startPreview(List<Surface> surfaces) {
                streams = surfaces;
                super.startPreview(surfaces);
            }
        };
        camera.setImageProcessListener(processed::add);
        camera.startPreview();
        for (int i = 0; i < 100 && !streaming(); i++) {
            Thread.sleep(10);
        }
    }

    private static boolean streaming() {
        // The text ColorCamera logs once the repeating request is set, for camera id 0 and two
        // surfaces.
        return ShadowLog.getLogsForTag("lanlefen").stream().anyMatch(l -> l.msg.equals("camera 0 streaming to 2 surfaces"));
    }

    private void frame() {
        // Locking and posting a canvas on the reader's surface is what makes the shadow reader
        // deliver an image.
        Canvas canvas = streams.get(0).lockCanvas(null);
        streams.get(0).unlockCanvasAndPost(canvas);
    }

    @After
    public void close() {
        // closeCamera also ends both camera threads, so none outlive the test.
        camera.closeCamera();
    }

    @Test
    public void previewCopiesEachYuvFrameIntoTheRingAndHandsItOn() throws Exception {
        // NV21-ordered chroma: the V plane's buffer starts one byte before the U plane's.
        ByteBuffer vu = filled(STRIDE * 240 - 1, 100);
        // vu is 704 * 240 - 1 = 168959 bytes and the U slice one less; in the last V row, which
        // starts at 239 * 704 = 168256, only 703 bytes exist, so the copy writes 703 and skips the
        // missing one.
        CameraFrame.planes = new Image.Plane[]{plane(filled(STRIDE * 480, 10), STRIDE, 1),
                plane(((ByteBuffer) vu.duplicate().position(1)).slice(), STRIDE, 2), plane(vu, STRIDE, 2)};
        startBackCamera(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        // Failing here separates a session that never streamed from a frame that never arrived.
        assertTrue(streaming());
        // Called directly with null session and request, since the callback reads only the result.
        camera.mCaptureCallback.onCaptureCompleted(null, null, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 8_000_000L)
                .set(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, 30_000_000L)
                .set(CaptureResult.LENS_APERTURE, 1.8f)
                .set(CaptureResult.SENSOR_SENSITIVITY, 400).build());

        frame();
        // poll gives null after two seconds, so a lost frame fails on the next line.
        SImageV1 image = processed.poll(2, TimeUnit.SECONDS);

        assertEquals(100, image.mCameraStreamType);
        SImageDataV1 data = image.mImageDataList.get(0);
        assertEquals(640, data.mWidth);
        assertEquals(480, data.mHeight);
        assertEquals(STRIDE, data.mStride);
        assertEquals(ImageFormat.NV21, data.mImageFormat);
        // 704 * 480 * 3 / 2 = 506880 bytes: the full Y plane at its stride plus half that for
        // chroma.
        assertEquals(STRIDE * 480 * 3 / 2, data.mDataSize);
        assertEquals(8_000_000L, data.mExposureTime);
        assertEquals(30_000_000L, data.mRollingShutterSkew);
        assertEquals(1.8f, image.mImageData2List.get(0).mLensAperture, 0f);
        assertEquals(400, image.mImageData2List.get(0).mSensitivity);
        ByteBuffer pixels = data.mImageData;
        assertEquals(data.mDataSize, pixels.limit());
        assertEquals(10, pixels.get(0));
        // Index 337919 is odd, so the last Y byte is 11; chroma starts at 337920 with vu's first
        // byte, 100, then 101, the V-first order of NV21.
        assertEquals(11, pixels.get(STRIDE * 480 - 1));
        assertEquals(100, pixels.get(STRIDE * 480));
        assertEquals(101, pixels.get(STRIDE * 480 + 1));

        Surface texture = streams.get(1);
        camera.closeCamera();
        // Closing the camera must also release the second stream's surface.
        assertFalse(texture.isValid());
    }

    @Test
    public void frameIsDroppedWhileItsSlotIsProcessed() throws Exception {
        CameraFrame.planes = planarPlanes();
        startBackCamera(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        CountDownLatch processing = new CountDownLatch(1);
        // processing signals that the listener has started on slot 0; release holds it there for
        // up to two seconds.
        CountDownLatch release = new CountDownLatch(1);
        camera.setImageProcessListener(image -> {
            processing.countDown();
            try {
                release.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            processed.add(image);
        });

        frame();
        assertTrue(processing.await(2, TimeUnit.SECONDS));
        // acquireLatestImage keeps only the newest of frames that queue up, so each is awaited.
        for (int next : new int[]{2, 0, 0}) {
            frame();
            for (int i = 0; i < 100 && camera.fillIndex != next; i++) {
                Thread.sleep(10);
            }
        }
        // Lets the fourth frame be handled and dropped before slot 0 is released.
        Thread.sleep(100);
        release.countDown();

        // Slots 0, 1 and 2 arrive; the fourth frame found slot 0 still in process.
        for (int slot = 0; slot < 3; slot++) {
            // Identity, not equality: the listener gets the ring's own objects.
            assertTrue(camera.mSImageList.get(slot) == processed.poll(2, TimeUnit.SECONDS));
        }
        // The dropped frame never turns into a fourth message.
        assertEquals(null, processed.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(ImageFormat.YV12, camera.mSImageList.get(0).mImageDataList.get(0).mImageFormat);
    }

    @Test
    public void unknownTimestampSourceIsShiftedOntoElapsedRealtimeOnce() throws Exception {
        CameraFrame.planes = planarPlanes();
        // The unknown source is what makes extract shift timestamps.
        startBackCamera(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN);

        // Robolectric's frames are stamped 0, 1, 2, ... which lies within a second of uptime.
        frame();
        long first = processed.poll(2, TimeUnit.SECONDS).mImageDataList.get(0).mTimeStamp;
        frame();
        long second = processed.poll(2, TimeUnit.SECONDS).mImageDataList.get(0).mTimeStamp;

        // The first stamp lands on elapsedRealtimeNanos, and second being first + 1 shows the same
        // offset reused; recomputing it would again give elapsedRealtimeNanos.
        assertEquals(SystemClock.elapsedRealtimeNanos(), first);
        assertEquals(first + 1, second);
    }

    @Test
    public void commands() throws Exception {
        // A fresh camera that has not started its preview; commands need no open device.
        camera = new DoubleStreamCamera(context, 0);
        camera.doCommand(2, null);
        // Command 2 turns image reading on and command 1 turns it off.
        assertTrue(camera.mImageReaderActive.get());
        camera.doCommand(1, null);
        assertFalse(camera.mImageReaderActive.get());

        // The texture id sits at absolute index 0; command 4 reads it relatively, which moves the
        // position to 4, while a null buffer is only logged.
        ByteBuffer textureId = ByteBuffer.allocate(4).putInt(0, 7);
        camera.doCommand(4, textureId);
        assertEquals(4, textureId.position());
        camera.doCommand(4, null);
        assertTrue(ShadowLog.getLogsForTag("lanlefen").stream().anyMatch(l -> l.msg.equals("oes texid msg buffer is null")));

        // No camera was added to the shadow manager in this test, so opening finds none and only
        // logs.
        camera.startPreview();
        camera.doCommand(3, null);
        camera.doCommand(5, null);
        long start = System.nanoTime();
        // With no frames arriving, command 6 still has to return well within a second.
        camera.doCommand(6, null);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);

        // Frames keep arriving, so command 6 ends with the next one, before its 33 ms bound.
        SurfaceTexture.OnFrameAvailableListener frames = ReflectionHelpers.getField(camera, "mOnFrameListener");
        long[] waited = new long[1];
        // The renderer thread waits in command 6 while this thread delivers a frame roughly every
        // millisecond until the renderer returns.
        Thread renderer = new Thread(() -> {
            long begin = System.nanoTime();
            camera.doCommand(6, null);
            waited[0] = System.nanoTime() - begin;
        });
        renderer.start();
        while (renderer.isAlive()) {
            frames.onFrameAvailable(null);
            Thread.sleep(1);
        }
        // Under 30 ms means a frame ended the wait, not the 33 ms bound.
        assertTrue(waited[0] < 30_000_000L);
    }
}
