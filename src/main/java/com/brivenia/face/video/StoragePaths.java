/*
 * Builds the strings for the app's remote URLs under AdConfig.serverUrl and its local folders
 * under storageRoot on external storage. A few getters also create their folder. The rest only
 * build the string and rely on createAppDirectories having made the folder. createAppDirectories
 * creates the folder tree and drops .nomedia files so the media scanner skips theme and working
 * folders.
 */
package com.brivenia.face.video;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.brivenia.face.video.helpers.FileUtils;

import java.io.File;

public class StoragePaths {

    /**
     * Evaluated once when the class loads, so every path below shares this root for the life of
     * the process.
     */
    public static String storageRoot = Environment.getExternalStorageDirectory().getPath() + "/" + AdConfig.storageFolder;

    public static String getAllMusicUrl(){
        return AdConfig.serverUrl + "/get_all_music.html";

    }
    public static String getAllThemeCatVideoUrl(){
        return AdConfig.serverUrl + "/get_all_theme_cat_video.html";

    }
    public static String getAllThemeCreativeAniVideoUrl(){
        return AdConfig.serverUrl + "/get_all_theme_creative_ani_video.html";

    }

    public static String getCatVideoDir() {
        return AdConfig.serverUrl + "/CAT_VIDEO";
    }
    /**
     * Folder and file share the theme name: themeName t1 gives <server>/CAT_VIDEO/t1/t1.sr.
     */
    public static String getCatVideoPath(String themeName) {
        return AdConfig.serverUrl + "/CAT_VIDEO/" + themeName + "/" + themeName +".sr";
    }
    public static String getCreativeMusicAniIpPath(String themeName) {
        return AdConfig.serverUrl + "/CREATIVE_MUSIC_ANI/" + themeName +"/"+ themeName + ".ip";
    }
    public static String getCreativeMusicAniFilePath(String themeName, String fileName) {
        return AdConfig.serverUrl + "/CREATIVE_MUSIC_ANI/" + themeName + "/"+ fileName;
    }
    public static String getSoundPath(String themeName) {
        return AdConfig.serverUrl + "/sound/" + themeName;
    }

    /**
     * Unlike getMusicFile, this creates the music folder before returning its path.
     */
    public static String getMusicDir() {
        String path = storageRoot + "/music";
        FileUtils.createDirectory(path);
        return path;
    }

    public static String getMusicFile(String asset) {
        return storageRoot + "/music/" + asset;
    }

    public static String getInputImageDir() {
        String path = storageRoot + "/input_image";
        FileUtils.createDirectory(path);
        return path;
    }
    public static String getInputImageDirPath() {
        return storageRoot + "/input_image";
    }
    public static String getInputImagePattern() {
        return storageRoot + "/input_image/%d.jpg";
    }

    /**
     * The argument is appended after the unique id, so it works as a suffix:
     * getOutputTempFile(".mp4") gives <root>/output_temp/<id>.mp4, and getOutputFile does the same
     * under output.
     */
    public static String getOutputTempFile(String prefix) {
        return storageRoot + "/output_temp/" + FileUtils.getUniqueId() + prefix;
    }
    public static String getOutputTempDir() {
        return storageRoot + "/output_temp";
    }

    public static String getOutputFile(String prefix) {
        return storageRoot + "/output/" + FileUtils.getUniqueId() + prefix;
    }
    public static String getOutputDir() {
        return storageRoot + "/output";
    }

    public static String getPhotocollageDir() {
        return storageRoot + "/photocollage";
    }

    public static String getAniThemeDir() {
        return storageRoot + "/ani_theme";
    }

    /**
     * Creates ani_theme if needed and returns the file's path inside it; this is the same folder
     * getAniThemeDir names.
     */
    public static String getAniThemeFile(Context context, String asset) {
        File dir = new File(storageRoot);
        FileUtils.createDirectory(dir.getPath() + "/ani_theme");
        return dir.getPath() + "/ani_theme/" + asset;
    }

    public static String getAniThemeRoot(Context context) {
        return storageRoot + "/ani_theme";
    }

    public static String getStickerThemeDir(Context context) {
        return storageRoot + "/sticker_theme";
    }

    /**
     * Where a downloaded sticker theme is unzipped: sticker_theme/<link>.
     */
    public static String getThemePath(Context context, String link) {
        return getStickerThemeDir(context) + "/" + link;
    }

    public static String getEffectClipDir(Context context) {
        return storageRoot + "/effect_video";
    }

    public static String getTempDataDir() {
        return storageRoot + "/temp_data";
    }

    public static void createAppDirectories(Context context) {

        FileUtils.createDirectory(storageRoot + "/ani_theme");
        FileUtils.createDirectory(storageRoot + "/sticker_theme");
        FileUtils.createDirectory(storageRoot + "/input_image");
        FileUtils.createDirectory(storageRoot + "/output_temp");
        FileUtils.createDirectory(storageRoot + "/music");
        FileUtils.createDirectory(storageRoot + "/effect_video");
        FileUtils.createDirectory(storageRoot + "/photocollage");
        FileUtils.createDirectory(storageRoot + "/temp_data");
        FileUtils.createDirectory(storageRoot + "/output");

        // createNewFile leaves an existing .nomedia untouched and returns false, so repeated
        // calls, including the second round below, change nothing.
        createNoMediaFile(storageRoot + "/ani_theme", ".nomedia");
        createNoMediaFile(storageRoot + "/sticker_theme", ".nomedia");
        createNoMediaFile(storageRoot + "/input_image", ".nomedia");
        createNoMediaFile(storageRoot + "/border_theme", ".nomedia");
        createNoMediaFile(storageRoot + "/effect_video", ".nomedia");

        createNoMediaFile(storageRoot + "/ani_theme", ".nomedia");
        createNoMediaFile(storageRoot + "/effect_video", ".nomedia");
        createNoMediaFile(storageRoot + "/output_temp", ".nomedia");


        String folderPath = storageRoot + "/ani_theme";
        File srcFolder = new File(folderPath);
        // listFiles returns null when the folder is missing or unreadable, hence the check. Each
        // entry of ani_theme gets its own .nomedia; for a plain file the call fails and is only
        // logged.
        File[] files = srcFolder.listFiles();

        if(files != null) {
            for (int i = 0; i < files.length; i++) {
                StoragePaths.createNoMediaFile(files[i].getPath(), ".nomedia");
            }
        }

    }

    public static void createNoMediaFile(String path, String noMediaFileName)
    {
        // A failure such as a missing parent folder makes createNewFile throw IOException. It is
        // logged and swallowed, so callers never see an error.
        File nomedia = new File(path+"/"+noMediaFileName);
        try {
            nomedia.createNewFile();
        }
        catch (Exception e) {
            Log.d("xx", "can't create new file");
        }
    }
}
