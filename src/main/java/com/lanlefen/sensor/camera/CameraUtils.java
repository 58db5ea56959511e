package com.lanlefen.sensor.camera;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Reads YUV_420_888 images into one buffer that keeps the Y plane's row stride.
 */
public class CameraUtils {

    public static int getYUV420Stride(Image image) {
        return image.getPlanes()[0].getRowStride();
    }

    /**
     * NV21 when the chroma planes interleave (pixel stride 2), else YV12 (planar, V before U).
     */
    public static int getYUV420Format(Image image) {
        return image.getPlanes()[1].getPixelStride() == 2 ? ImageFormat.NV21 : ImageFormat.YV12;
    }

    /**
     * Copies Y, then the chroma in the layout that getYUV420Format names, from the buffer's start:
     * stride * height * 3 / 2 bytes, read from position 0 to the limit afterwards.
     */
    public static void getYUV420Data(Image image, ByteBuffer buffer) {
        Image.Plane[] planes = image.getPlanes();
        int stride = planes[0].getRowStride();
        int height = image.getHeight();
        buffer.clear();
        copyRows(planes[0], height, stride, buffer);
        if (getYUV420Format(image) == ImageFormat.NV21) {
            // The V plane's buffer runs V U V U ..., which is NV21's chroma order.
            copyRows(planes[2], height / 2, stride, buffer);
        } else {
            copyRows(planes[2], height / 2, stride / 2, buffer);
            copyRows(planes[1], height / 2, stride / 2, buffer);
        }
        buffer.flip();
    }

    /**
     * A row the plane's buffer ends before (the last one often lacks its padding or its last U
     * byte) is copied as far as it goes, and its place in the output is kept.
     */
    private static void copyRows(Image.Plane plane, int rows, int rowBytes, ByteBuffer out) {
        ByteBuffer in = plane.getBuffer().duplicate();
        for (int row = 0; row < rows; row++) {
            int start = row * plane.getRowStride();
            int length = Math.max(0, Math.min(rowBytes, in.capacity() - start));
            in.limit(start + length).position(start);
            out.put(in);
            out.position(out.position() + rowBytes - length);
        }
    }
}
