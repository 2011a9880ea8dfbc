package com.brivenia.face.video;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivenia.face.video.helpers.FileUtils;

import contentserver.ContentServer;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

/**
 * What the screen tests share: the content server stand-in on the port AdConfig names, a clean app
 * folder, and ways to wait for background work, tap views and follow the app's Intents.
 */
public abstract class AppTestBase {

    @BeforeClass
    public static void startContentServer() throws Exception {
        try {
            ContentServer.start(new File(System.getProperty("contentserver.data", "stubs/data")), 8093);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class of this run
        }
    }

    @Before
    public void cleanAppFolder() {
        FileUtils.deleteFile(new File(StoragePaths.storageRoot));
        AppState.reset();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** A finger down and up on the view, as the app's touch listeners expect. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views under root whose background was made from the drawable resource. */
    protected static List<View> withBackground(View root, int drawableId) {
        List<View> found = new ArrayList<View>();
        Drawable background = root.getBackground();
        if (background != null && shadowOf(background).getCreatedFromResId() == drawableId) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(withBackground(((ViewGroup) root).getChildAt(i), drawableId));
            }
        }
        return found;
    }

    /** Starts the activity the app started last from `from`, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
