package com.dorvevex.missyou.lwplayer;

/**
 * Builds the ffmpeg command lines FFmpegCmd runs.
 */
public class FFmpegUtil {

    /**
     * Frames of [start, start + duration) at fps into outDir as 1.jpg, 2.jpg, ... Each file is
     * renamed into place once written, so a reader never sees half a frame.
     */
    public static String[] videoToImage(String src, int start, int duration, int fps, String outDir) {
        return new String[]{"ffmpeg", "-y", "-v", "error", "-ss", String.valueOf(start), "-t", String.valueOf(duration),
                "-i", src, "-vf", "fps=" + fps, "-frames:v", String.valueOf(duration * fps), "-q:v", "2",
                "-start_number", "1", "-atomic_writing", "1", outDir + "%d.jpg"};
    }

    /**
     * The audio of [start, start + duration) as a 16-bit PCM WAV at sampleRate.
     */
    public static String[] extractAudio(String src, int start, int duration, int sampleRate, String outWav) {
        return new String[]{"ffmpeg", "-y", "-v", "error", "-ss", String.valueOf(start), "-t", String.valueOf(duration),
                "-i", src, "-vn", "-ar", String.valueOf(sampleRate), "-acodec", "pcm_s16le", outWav};
    }
}
