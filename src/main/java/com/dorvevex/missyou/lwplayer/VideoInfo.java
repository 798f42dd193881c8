/*
 * Runs ffprobe once in the constructor on the first video stream, parses its key=value lines into
 * four fields, and exposes them through getters. Any key that is missing, N/A or fails to parse
 * leaves its field at 0.
 */
package com.dorvevex.missyou.lwplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Width, height, frame rate and whole-second duration of a video file, read with ffprobe.
 */
public class VideoInfo {
    private int width;
    private int height;
    private double fps;
    private long duration;

    public VideoInfo(String path) {
        try {
            // Asks for width, height and average frame rate of stream v:0 plus the container
            // duration, printed one key=value per line with no section wrappers.
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height,avg_frame_rate:format=duration",
                    "-of", "default=noprint_wrappers=1", path).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of 2 keeps any further '=' inside the value.
                String[] pair = line.split("=", 2);
                // ffprobe prints N/A for unknown values; skipping them leaves the field at 0.
                if (pair.length != 2 || pair[1].equals("N/A")) {
                    continue;
                }
                switch (pair[0]) {
                    case "width":
                        width = Integer.parseInt(pair[1]);
                        break;
                    case "height":
                        height = Integer.parseInt(pair[1]);
                        break;
                    case "avg_frame_rate":
                        // Frame rate comes as a fraction: "30000/1001" gives about 29.97, a bare
                        // "25" gives 25, and "0/0" gives 0 instead of NaN.
                        String[] rate = pair[1].split("/");
                        double den = rate.length > 1 ? Double.parseDouble(rate[1]) : 1;
                        fps = den == 0 ? 0 : Double.parseDouble(rate[0]) / den;
                        break;
                    case "duration":
                        // Truncates to whole seconds, so "12.9" becomes 12.
                        duration = (long) Double.parseDouble(pair[1]);
                        break;
                }
            }
            // Read before waiting, so the process never blocks on a full output pipe.
            process.waitFor();
        } catch (Exception e) {
            // A failure part way through keeps whatever fields were already parsed.
            Log.d("VideoInfo", path + ": " + e.getMessage());
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getFps() {
        return fps;
    }

    /** In whole seconds. */
    public long getDuration() {
        return duration;
    }
}
