/*
 * Shows a camera preview through a SurfaceView held by a ViewGroup. It picks preview and picture
 * sizes and centres its first child to the preview's aspect ratio. setCamera requests a layout,
 * and onMeasure then caches the camera's supported sizes and picks the largest exact 4:3 size
 * within 1920x1920. The surface callbacks drive the camera: surfaceCreated attaches the display,
 * and surfaceChanged applies focus and the chosen sizes, reports the preview size to the activity
 * and starts the preview. surfaceDestroyed stops it, so the sizes onMeasure stored are only
 * applied when surfaceChanged next runs.
 */
package com.brivenia.face.video;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

class CameraPreview extends ViewGroup implements android.view.SurfaceHolder.Callback {
    private final String tag = "Preview";

    SurfaceView surfaceView;
    SurfaceHolder holder;
    Size previewSize;
    Size pictureSize;
    List<Size> pictureSizes;
    List<Size> previewSizes;
    Camera camera;
    MainCameraAcitivty activity;

    /**
     * Set to true whenever surfaceChanged runs with a camera attached; nothing in this class sets
     * it back to false.
     */
    boolean previewStarted;

    CameraPreview(MainCameraAcitivty context, SurfaceView activity) {
        super(context);

        this.activity = context;
        this.surfaceView = activity;

        holder = surfaceView.getHolder();
        // Registering this view as the holder's callback is what ties the surface lifecycle to
        // starting and stopping the camera.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public SurfaceHolder getHolder() {
        return holder;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null) {
            // A layout pass is requested only for a non-null camera, so the next onMeasure can
            // read that camera's supported sizes.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Both size lists are fetched once, on the first measure that has a camera, and are then
        // kept for later passes.
        if (this.camera != null && this.previewSizes == null) {
            this.previewSizes = this.camera.getParameters().getSupportedPreviewSizes();
        }

        if (this.camera != null && this.pictureSizes == null) {
            this.pictureSizes = this.camera.getParameters().getSupportedPictureSizes();
        }

        if (this.previewSizes != null && this.camera != null) {
            // The 1920 bound applies to both sides: 1920x1440 qualifies, while 2048x1536 is
            // skipped because its width exceeds 1920.
            this.previewSize = chooseOptimalPreviewSize(1920, 1920, this.camera.getParameters());
        }

        if (this.camera != null && this.pictureSizes != null) {
            this.pictureSize = chooseOptimalPictureSize(1920, 1920, this.camera.getParameters());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child is positioned, and only when this view's bounds changed.
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            int previewWidth = width;
            int previewHeight = height;
            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }

            // Cross-multiplying compares aspect ratios without division. For a 1080x1920 view and
            // a 1440x1080 preview, 1166400 is not greater than 2764800, so the else branch gives a
            // height of 1080*1080/1440 = 810, laid out from y 555 to 1365.
            if (width * previewHeight > height * previewWidth) {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout((width - scaledChildWidth) / 2, 0,
                        (width + scaledChildWidth) / 2, height);
            } else {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2,
                        width, (height + scaledChildHeight) / 2);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (this.camera != null) {
                this.camera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.e(tag, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (this.camera != null) {
            this.camera.stopPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (this.camera != null) {
            this.previewStarted = true;
            Camera.Parameters parameters = this.camera.getParameters();
            List<String> FocusModes = parameters.getSupportedFocusModes();

            if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // This check comes after the auto check, so continuous-picture focus wins when the
            // camera supports both modes.
            if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            // onMeasure only sets previewSize and pictureSize when a 4:3 size fits; without one
            // the camera keeps its own size.
            if (previewSize != null) parameters.setPreviewSize(previewSize.width, previewSize.height);
            if (pictureSize != null) parameters.setPictureSize(pictureSize.width, pictureSize.height);
            this.camera.setParameters(parameters);
            // The activity receives the chosen preview size, which is null when no 4:3 size
            // fitted.
            this.activity.setPreviewSize(previewSize);
            this.camera.startPreview();
        }
    }

    // Picks the largest 4:3 size that fits within the given bounds.
    private Size chooseOptimalPreviewSize(int width, int height, Camera.Parameters parameters) {
        Size optimalSize = null;
        for (Size size : previewSizes) {
            if (size.width <= width && size.height <= height) {
                float ratio = (float) size.height / size.width;
                float reversedRatio = (float) size.width / size.height;
                // Exact float equality works here because both quotients are rounded from the same
                // ratio: 1440/1080 and 4/3 give the same float. Sizes that are only close to 4:3
                // are excluded.
                if (ratio == 4.0f / 3.0f || reversedRatio == 4.0f / 3.0f) {
                    // A size with an area equal to the current best is skipped, so among ties the
                    // first one in the list is kept.
                    if (optimalSize != null && size.width * size.height <= optimalSize.width * optimalSize.height) {
                        continue;
                    }
                    optimalSize = size;
                }
            }
        }
        // Returns null when the list is empty or holds no exact 4:3 size within the bounds.
        return optimalSize;
    }

    // Picks the largest 4:3 size that fits within the given bounds.
    private Size chooseOptimalPictureSize(int width, int height, Camera.Parameters parameters) {
        Size optimalSize = null;
        for (Size size : pictureSizes) {
            if (size.width <= width && size.height <= height) {
                float ratio = (float) size.height / size.width;
                float reversedRatio = (float) size.width / size.height;
                if (ratio == 4.0f / 3.0f || reversedRatio == 4.0f / 3.0f) {
                    // Same selection rule as for preview sizes: the strictly larger area replaces
                    // the best, and ties keep the earlier entry.
                    if (optimalSize != null && size.width * size.height <= optimalSize.width * optimalSize.height) {
                        continue;
                    }
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }
}
