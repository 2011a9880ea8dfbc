/*
 * Stand-in (see FFmpeg): the handler of one ffmpeg run.
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {
    /** The run started. */
    void onStart();

    /** One line of ffmpeg's output. */
    void onProgress(String line);

    /** The run succeeded, with its whole output. */
    void onSuccess(String output);

    /** The run failed, with its whole output. */
    void onFailure(String output);

    /** The run ended, after onSuccess or onFailure. */
    void onFinish();
}
