/*
 * Stand-in (see FFmpeg): the handler handed to loadBinary. The stand-in finds the machine's
 * ffmpeg at once and reports nothing through it.
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler {
    void onStart();

    void onFailure();

    void onSuccess();

    void onFinish();
}
