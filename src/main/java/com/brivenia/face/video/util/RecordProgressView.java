package com.brivenia.face.video.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/**
 * The record bar: it fills over the 25 s a recording may last while the state is START. As time
 * passes it sends message 2 with the recorded milliseconds in arg1, and message 4 at 25 s.
 */
public class RecordProgressView extends View {

    public enum RecordState {START, PAUSE}

    private static final int MAX_DURATION = 25000;
    private final Handler messageHandler;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint();
    private RecordState state = RecordState.PAUSE;
    private long startTime;
    private long recordedTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state != RecordState.START) {
                return;
            }
            long elapsed = elapsed();
            messageHandler.sendMessage(messageHandler.obtainMessage(2, (int) elapsed, 0));
            invalidate();
            if (elapsed >= MAX_DURATION) {
                setCurrentState(RecordState.PAUSE);
                messageHandler.sendEmptyMessage(4);
            } else {
                ticker.postDelayed(this, 100);
            }
        }
    };

    public RecordProgressView(Context context, Handler handler) {
        super(context);
        messageHandler = handler;
        paint.setColor(Color.parseColor("#cf365d"));
    }

    public void setCurrentState(RecordState newState) {
        if (newState == state) {
            return;
        }
        if (newState == RecordState.START) {
            startTime = SystemClock.elapsedRealtime();
            ticker.post(tick);
        } else {
            recordedTime = elapsed();
            ticker.removeCallbacks(tick);
        }
        state = newState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * elapsed() / (float) MAX_DURATION, getHeight(), paint);
    }

    /**
     * The recorded milliseconds, at most 25 s: those of earlier runs, plus the running one.
     */
    private long elapsed() {
        long running = state == RecordState.START ? SystemClock.elapsedRealtime() - startTime : 0;
        return Math.min(MAX_DURATION, recordedTime + running);
    }
}
