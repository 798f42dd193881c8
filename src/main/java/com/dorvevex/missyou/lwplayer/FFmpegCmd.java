package com.dorvevex.missyou.lwplayer;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs an ffmpeg command line (see FFmpegUtil) with the system's ffmpeg binary, each call on its
 * own thread.
 */
public class FFmpegCmd {

    public interface OnHandleListener {
        void onBegin();

        void onEnd(int result);
    }

    public interface OnCancelListener {
        void finish();
    }

    private static final List<Process> running = new ArrayList<>();

    /**
     * Returns at once; onBegin and onEnd (exit code, 0 = ok) are called on the worker thread.
     */
    public static void execute(final String[] cmd, final OnHandleListener listener) {
        new Thread(() -> {
            listener.onBegin();
            int result;
            Process process = null;
            try {
                process = new ProcessBuilder(cmd).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                synchronized (running) {
                    running.add(process);
                }
                result = process.waitFor();
            } catch (Exception e) {
                Log.d("FFmpegCmd", "execute: " + e.getMessage());
                result = -1;
            } finally {
                synchronized (running) {
                    running.remove(process);
                }
            }
            listener.onEnd(result);
        }, "ffmpeg").start();
    }

    /**
     * Stops every running command, then calls listener.finish().
     */
    public static void dismess(OnCancelListener listener) {
        synchronized (running) {
            for (Process process : running) {
                process.destroy();
            }
        }
        listener.finish();
    }
}
