package com.brivenia.face.video;

/**
 * Where the app's content comes from and the ids it hands to the ad library. Both URLs point at
 * the content server; here that is the stand-in in stubs/ on this machine.
 */
public class AdConfig {
    /** Lists, themes and sounds. */
    public static String serverUrl = "http://localhost:8093";
    /** Ads, banners and music. */
    public static String baseUrl = "http://localhost:8093";
    /** The app's folder on external storage. */
    public static String storageFolder = "FaceVideo";

    public static String BANNER_ID = "menu_banner";
    public static String bannerPlacementId = "download_banner";
    public static String interstitialPlacementId = "design_interstitial";
}
