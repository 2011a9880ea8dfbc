package com.brivenia.face.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows one sticker frame over its whole box. One finger moves it; two fingers scale and rotate
 * it. All of it goes through the view's own translation, scale and rotation about its top-left
 * corner, so getMatrix() and getRotation() tell where the sticker stands. Its rotation is counted
 * counter-clockwise, as FfmpegCommands reads it; the View's own angle turns clockwise on screen.
 */
public class StickerView extends ImageView {

    /**
     * The scale the sticker starts at; getScale() / baseScale is its size against the box.
     */
    public float baseScale = 1f;
    /**
     * Set once the view is laid out, when frames can be shown.
     */
    public boolean ready;

    private float lastX, lastY;
    private float startDistance, startAngle, startScale, startRotation;
    /**
     * Set while View.setRotation runs: it compares the new angle with getRotation().
     */
    private boolean turning;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
        setPivotX(0);
        setPivotY(0);
    }

    public void setFrame(Bitmap frame) {
        setImageBitmap(frame);
    }

    public float getScale() {
        return getScaleX();
    }

    @Override
    public float getRotation() {
        return turning ? super.getRotation() : -super.getRotation();
    }

    @Override
    public void setRotation(float rotation) {
        turning = true;
        super.setRotation(-rotation);
        turning = false;
    }

    public void reset() {
        setImageDrawable(null);
        setTranslationX(0);
        setTranslationY(0);
        setScaleX(baseScale);
        setScaleY(baseScale);
        setRotation(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ready = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down (or the first one) drives the next move.
                float[] finger = point(event, event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        && event.getActionIndex() == 0 ? 1 : 0);
                lastX = finger[0];
                lastY = finger[1];
                startDistance = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    float[] a = point(event, 0), b = point(event, 1);
                    startDistance = distance(a, b);
                    startAngle = angle(a, b);
                    startScale = getScaleX();
                    startRotation = getRotation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && startDistance > 0) {
                    float[] a = point(event, 0), b = point(event, 1);
                    float scale = startScale * distance(a, b) / startDistance;
                    setScaleX(scale);
                    setScaleY(scale);
                    // the fingers' angle grows clockwise on screen
                    setRotation(startRotation - (angle(a, b) - startAngle));
                } else if (event.getPointerCount() == 1) {
                    float[] p = point(event, 0);
                    setTranslationX(getTranslationX() + p[0] - lastX);
                    setTranslationY(getTranslationY() + p[1] - lastY);
                    lastX = p[0];
                    lastY = p[1];
                }
                break;
        }
        return true;
    }

    private static float distance(float[] a, float[] b) {
        return (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
    }

    private static float angle(float[] a, float[] b) {
        return (float) Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
    }

    /**
     * Pointer i in the parent's coordinates, which do not move with the sticker.
     */
    private float[] point(MotionEvent event, int i) {
        float[] p = {event.getX(i), event.getY(i)};
        getMatrix().mapPoints(p);
        p[0] += getLeft();
        p[1] += getTop();
        return p;
    }
}
