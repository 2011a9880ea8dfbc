/*
 * Stand-in for the FFmpeg Android library (com.github.hiteshsondhi88.libffmpeg), whose bundled
 * Android binary cannot run here: it runs the machine's own `ffmpeg` (Debian's package) with the
 * app's arguments. Only the members the app calls are here.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the machine's ffmpeg in a child process on a worker thread and posts each callback to the
 * main looper; running rejects a second command until the last posted callback clears it.
 */
public class FFmpeg {

    private static FFmpeg instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String binary;
    private volatile boolean running;

    /**
     * The context is ignored here, unlike the library, which keeps it.
     */
    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Finds ffmpeg on the PATH; without it this device "does not support" ffmpeg.
     */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // Unlike the library, this never calls the handler; with no executable ffmpeg on the PATH
        // it throws instead.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.canExecute()) {
                binary = file.getPath();
                return;
            }
        }
        throw new FFmpegNotSupportedException("ffmpeg is not installed");
    }

    /**
     * Runs ffmpeg with cmd off the main thread. The handler hears, on the main thread: onStart(),
     * onProgress(line) for each output line, onSuccess(output) or onFailure(output), then
     * onFinish().
     */
    public void execute(final String[] cmd, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("ffmpeg is already running");
        }
        running = true;
        mainHandler.post(new Runnable() {
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            public void run() {
                final StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    List<String> command = new ArrayList<String>();
                    command.add(binary != null ? binary : "ffmpeg");
                    command.addAll(Arrays.asList(cmd));
                    Process process = new ProcessBuilder(command).redirectErrorStream(true)
                            .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(new Runnable() {
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e);
                }
                final boolean succeeded = success;
                mainHandler.post(new Runnable() {
                    public void run() {
                        running = false;
                        if (succeeded) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
