/*
 * Holds one shared FFmpeg object and loads its binary the first time getInstance is called. The
 * load callbacks are empty, so this class never sees whether the load succeeded. If the device is
 * unsupported, the exception is caught and ffmpeg stays assigned with no loaded binary. loadFfmpeg
 * is public and can be called again outside getInstance.
 */
package com.brivenia.face.video;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

public class FfmpegLoader {

    public static FFmpeg ffmpeg;
    private static FfmpegLoader instance;

    public static FfmpegLoader getInstance(Context context) {
        if (instance == null) {
            instance = new FfmpegLoader();
            loadFfmpeg(context);
        }
        return instance;
    }

    public static void loadFfmpeg(Context context) {

        ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {

                @Override
                public void onStart() {

                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegNotSupportedException e) {
            // ffmpeg is not supported on this device
        }
    }
}
