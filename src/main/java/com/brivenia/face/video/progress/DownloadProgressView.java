/*
 * A View that draws progress: setProgress stores the percentage and calls invalidate, and onDraw
 * then paints a stroked arc and the whole-number percentage, both sized from the view's own width
 * and height.
 */
package com.brivenia.face.video.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A download's progress: a ring that closes as the percentage grows, with the percentage in it.
 */
public class DownloadProgressView extends View {

    private float percent;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DownloadProgressView(Context context) {
        super(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#1cf2cc"));
        textPaint.setColor(Color.parseColor("#484747"));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is 8% of the width and the arc's box is inset by it: a 100 px view draws its
        // ring inside 8..92.
        float stroke = getWidth() * 0.08f;
        ringPaint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // -90 starts at twelve o'clock; the sweep grows clockwise, so 50 percent covers 180
        // degrees.
        canvas.drawArc(bounds, -90, 360 * percent / 100f, false, ringPaint);
        textPaint.setTextSize(getHeight() * 0.25f);
        // Moving the baseline down a third of the text size roughly centres the digits; the int
        // cast drops the fraction, so 99.7 shows 99%.
        canvas.drawText((int) percent + "%", getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3, textPaint);
    }
}
