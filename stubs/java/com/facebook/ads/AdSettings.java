/*
 * Stand-in (see AdView): test devices mean nothing without ads.
 */
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceHash) {
    }
}
