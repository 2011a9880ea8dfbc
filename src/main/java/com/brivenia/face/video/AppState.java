/*
 * Holds app-wide mutable state in static fields. reset returns each of the six fields to its
 * declared starting value: nulls, enabled true, index 1.
 */
package com.brivenia.face.video;

import com.brivenia.face.video.model.ThemeItem;

public class AppState {

    public static String name = null;
    public static String path = null;

    public static ThemeItem selected = null;
    public static ThemeItem pending = null;

    public static boolean enabled = true;

    public static int index = 1;

    public static void reset() {
        name = null;
        selected = null;
        pending = null;
        enabled = true;
        index = 1;
        path = null;
    }
}
