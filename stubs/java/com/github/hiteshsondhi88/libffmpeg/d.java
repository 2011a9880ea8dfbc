/*
 * Stand-in (see FFmpeg): the handler of one ffmpeg run.
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface d {
    /** The run started. */
    void a();

    /** One line of ffmpeg's output. */
    void b(String line);

    /** The run succeeded, with its whole output. */
    void a(String output);

    /** The run failed, with its whole output. */
    void c(String output);

    /** The run ended, after a(String) or c(String). */
    void b();
}
