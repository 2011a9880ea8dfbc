package com.brivenia.face.video.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Surface;

import java.util.Comparator;
import java.util.List;

/**
 * Camera helpers of the camera and record screens.
 */
public class CameraUtils {

    public static List<Camera.Size> getPreviewSizes(Camera camera) {
        return camera.getParameters().getSupportedPreviewSizes();
    }

    /**
     * Orders sizes by area, smallest first.
     */
    public static class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size a, Camera.Size b) {
            return Long.compare((long) a.width * a.height, (long) b.width * b.height);
        }
    }

    /**
     * The display orientation the camera needs for the display's current rotation.
     */
    public static int getDisplayRotation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;

        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;

        // The front lens is mirrored, so its angle is added and then negated. For example,
        // orientation 270 with display rotation 90 gives (270 + 90) % 360 = 0, and (360 - 0) % 360
        // = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back lens example: orientation 90 with display rotation 0 gives 90. Adding 360 keeps
            // the result non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    public static Bitmap mirrorBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Cuts the square the camera grid shows: from scale of the height down, as tall as the bitmap
     * is wide.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        int top = (int) (bitmap.getHeight() * scale);
        return Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bitmap.getWidth());
    }
}
