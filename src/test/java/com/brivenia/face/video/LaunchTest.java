/*
 * Checks the splash screen's timing: it must still be open at 900 ms and, by 1100 ms, must have
 * started the menu and finished itself, so the switch falls between those two times.
 */
package com.brivenia.face.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void splashOpensMenuAfterOneSecondAndFinishes() {
        PlashActivity splash = Robolectric.buildActivity(PlashActivity.class).setup().get();
        // Idling the main looper advances the clock, so delayed posts that are due within 900 ms
        // run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(splash.isFinishing());

        // Another 200 ms brings the total to 1100 ms, past the one-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
