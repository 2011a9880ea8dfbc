/*
 * Launches the splash activity with a launcher Intent, lets its timer run, starts whatever
 * activity it asked for, and saves a picture of that screen's window.
 */
package com.brivenia.face.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.brivenia.face.video.helpers.FileUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as the README runs it (not one of the tests): the launcher activity, the 1 s
 * splash, then the screen it reaches, printed and saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(PlashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // 1100 ms of main-looper time covers the 1 s splash delay with 100 ms to spare, so the
        // next Intent is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // About 1 s of real time in 20 ms steps, idling the main looper each round, so work that
        // background threads post back can land before the capture.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = screen.getWindow().getDecorView();
        FileUtils.writeBitmapToDir(FileUtils.captureView(root), new File("target").getAbsolutePath(), "start-screen.png");
        System.out.println("Reached " + screen.getClass().getName() + "; screen saved as target/start-screen.png");
    }
}
