/*
 * Describes one prepared media item and lets it pass between Android components as a Parcelable.
 * writeToParcel flattens the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order. The shorter constructor leaves id null for an item
 * with no stored key yet. getFileTypeColor only delegates and keeps no state.
 */
package com.dorvevex.missyou.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media prepared for sending: its frames are &lt;media folder&gt;/&lt;folderName&gt;/&lt;device&gt;/&lt;n&gt;.bin.
 * fileType 0 is a picture, 2 a frame sequence/video; playDuration is in ms.
 */
public class MediaFile implements Parcelable {
    /**
     * The only field that can be null besides the two strings; the presence byte in the parcel
     * format exists for it alone.
     */
    private Long id;
    private int fileType;
    private String folderName;
    private String mediaName;
    private int playDuration;
    private int frameCount;

    public MediaFile(Long id, int fileType, String folderName, String mediaName, int playDuration, int frameCount) {
        this.id = id;
        this.fileType = fileType;
        this.folderName = folderName;
        this.mediaName = mediaName;
        this.playDuration = playDuration;
        this.frameCount = frameCount;
    }

    public MediaFile(int fileType, String folderName, String mediaName, int playDuration, int frameCount) {
        this(null, fileType, folderName, mediaName, playDuration, frameCount);
    }

    public MediaFile(Parcel in) {
        // Same order as writeToParcel; a presence byte comes before id.
        id = in.readByte() == 0 ? null : in.readLong();
        fileType = in.readInt();
        folderName = in.readString();
        mediaName = in.readString();
        playDuration = in.readInt();
        frameCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel has no nullable long, so a flag byte marks presence. A null id writes only byte
        // 0, while id 42 writes byte 1 and then the long 42. The reader checks that byte before it
        // calls readLong.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        // A field added later must be written here and read in the Parcel constructor at the same
        // position; otherwise every value after it is read from the wrong place.
        dest.writeInt(fileType);
        dest.writeString(folderName);
        dest.writeString(mediaName);
        dest.writeInt(playDuration);
        dest.writeInt(frameCount);
    }

    @Override
    public int describeContents() {
        // 0 means none of the parceled fields is a file descriptor.
        return 0;
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        @Override
        public MediaFile[] newArray(int size) {
            // Returns an array of null slots for the parcel machinery to fill.
            return new MediaFile[size];
        }
    };

    /** Same colours as LocalResource's. */
    public static int getFileTypeColor(Context context, int type) {
        return LocalResource.getFileTypeColor(context, type);
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getFileType() {
        return this.fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFolderName() {
        return this.folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getMediaName() {
        return this.mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public int getPlayDuration() {
        return this.playDuration;
    }

    public void setPlayDuration(int playDuration) {
        this.playDuration = playDuration;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }
}
