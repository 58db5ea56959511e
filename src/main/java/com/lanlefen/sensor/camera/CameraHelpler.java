/*
 * Static helpers build the camera's two kinds of output: an ImageReader whose listener runs on the
 * given Handler's thread, and a SurfaceTexture bound to a GL texture, which createSurface wraps as
 * the Surface a capture session writes to.
 */
package com.lanlefen.sensor.camera;

import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

/**
 * Creates the camera's output streams and releases them; each release accepts null.
 */
public class CameraHelpler {

    /**
     * maxImages bounds how many images can be acquired from the reader and not yet closed at one
     * time.
     */
    public static ImageReader createImageReader(int width, int height, int format, int maxImages,
                                                ImageReader.OnImageAvailableListener listener,
                                                Handler handler) {
        ImageReader imageReader = ImageReader.newInstance(width, height, format, maxImages);
        imageReader.setOnImageAvailableListener(listener, handler);
        return imageReader;
    }

    public static SurfaceTexture createSurfaceTexture(int texId, int width, int height,
                                                      SurfaceTexture.OnFrameAvailableListener frameListener) {
        // texId is the GL texture name that updateTexImage later fills with the newest frame.
        SurfaceTexture surfaceTexture = new SurfaceTexture(texId);
        // Sets the buffer size a producer gets when it asks for none, which is how the camera
        // learns this stream's frame size.
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(frameListener);
        return surfaceTexture;
    }

    public static Surface createSurface(SurfaceTexture surfaceTexture) {
        return new Surface(surfaceTexture);
    }

    public static void releaseImageReader(ImageReader imageReader) {
        if (imageReader != null) {
            imageReader.close();
        }
    }

    public static void releaseSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
    }

    public static void releaseSurface(Surface surface) {
        if (surface != null) {
            surface.release();
        }
    }
}
