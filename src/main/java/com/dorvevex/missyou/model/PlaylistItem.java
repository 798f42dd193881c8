package com.dorvevex.missyou.model;

import device.protocol.ZoneInfo;

/**
 * One row of a device's playlist. showState: 0 show, 1 hide, 2 timed (fileTimes). playingState
 * bits: 1 hidden, 2 showing, 4 repeating, 8 playing while invisible; 0 idle.
 */
public class PlaylistItem {
    private int id;
    private String fileName;
    private byte fileType;
    private short frameCount;
    /** Play duration as the device reports it, in seconds. */
    private short frameDuration;
    private byte repeatCount;
    private int showState;
    private ZoneInfo[] fileTimes;
    private int playingState;

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(byte fileType) {
        this.fileType = fileType;
    }

    public void setFrameCount(short frameCount) {
        this.frameCount = frameCount;
    }

    public void setFrameDuration(short frameDuration) {
        this.frameDuration = frameDuration;
    }

    public byte getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(byte repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getShowState() {
        return showState;
    }

    public void setShowState(int showState) {
        this.showState = showState;
    }

    public ZoneInfo[] getFileTimes() {
        return fileTimes;
    }

    public void setFileTimes(ZoneInfo[] fileTimes) {
        this.fileTimes = fileTimes;
    }

    public int getPlayingState() {
        return playingState;
    }

    public void setPlayingState(int playingState) {
        this.playingState = playingState;
    }

    /** A hidden item is not shown when it comes up. */
    public boolean isVisible() {
        return showState != 1;
    }

    /** Duration label, e.g. "12s". */
    public String getPlayDurationInSecond() {
        return frameDuration + "s";
    }
}
