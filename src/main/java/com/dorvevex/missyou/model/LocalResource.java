/*
 * Describes one local image or video item by its id, file reference, display name, thumbnail, type
 * code, timing fields and sort position, and turns the type code into a display label and color.
 * As a Parcelable, its Parcel constructor reads fields in the order writeToParcel writes them, and
 * a presence byte lets the nullable id survive the trip. The type codes are the constants 0, 1 and
 * 2; any other value gets an unknown label and a default color.
 */
package com.dorvevex.missyou.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;

public class LocalResource implements Parcelable {
    public Long id;        // 本地资源id
    public String fileId;
    public String name;    // 资源文件的名称
    public String thumbnail; // 资源缩略图

    /**
     * Holds one of the RESOURCE_TYPE_ constants; other values are kept but shown as unknown.
     */
    public int type;       // 资源的类型
    public static final int RESOURCE_TYPE_IMAGE = 0;
    public static final int RESOURCE_TYPE_VIDEO = 1;
    public static final int RESOURCE_TYPE_IMAGEVIDEO = 2;

    public int duration;   // 资源的总时长
    public String location_url; // 文件存放位置
    public int pts;
    public int frames;
    public int sort;      // 文件序号

    /**
     * Starts from the unknown label and replaces it only for the three known codes, so a type such
     * as 7 returns the unknown string. The video and image-video codes share the video label.
     * Strings come through the App.instance context, which has to be set before this is called.
     */
    public String getFileTypeString() {

        String fileType = App.instance.getString(R.string.all_media_file_type_unknown);

        switch (type) {
            case LocalResource.RESOURCE_TYPE_IMAGE:
                fileType = App.instance.getString(R.string.all_media_file_type_image);
                break;

            case LocalResource.RESOURCE_TYPE_VIDEO:
                fileType = App.instance.getString(R.string.all_media_file_type_video);
                break;

            case LocalResource.RESOURCE_TYPE_IMAGEVIDEO:
                fileType = App.instance.getString(R.string.all_media_file_type_video);
                break;
        }

        return fileType;
    }

    /**
     * Static and takes its context as a parameter, unlike getFileTypeString. Image maps to light
     * green, video and image-video both map to light orange, and any other code gets the app's
     * colorWhiteMainAlpha50.
     */
    public static int getFileTypeColor(Context context, int type) {
        switch (type) {
            case LocalResource.RESOURCE_TYPE_IMAGE:
                return context.getResources().getColor(android.R.color.holo_green_light);

            case LocalResource.RESOURCE_TYPE_VIDEO:
                return context.getResources().getColor(android.R.color.holo_orange_light);

            case LocalResource.RESOURCE_TYPE_IMAGEVIDEO:
                return context.getResources().getColor(android.R.color.holo_orange_light);

            default:
                return context.getResources().getColor(R.color.colorWhiteMainAlpha50);
        }
    }


    /**
     * Leaves every field at its Java default: id and strings null, numbers 0, and a type of 0
     * equals RESOURCE_TYPE_IMAGE.
     */
    public LocalResource() {

    }

    /**
     * The leading byte says whether an id follows: 0 means null and no long is read, while any
     * other value reads the long. The remaining reads must stay in writeToParcel's order.
     */
    public LocalResource(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        fileId = in.readString();
        name = in.readString();
        thumbnail = in.readString();
        type = in.readInt();
        duration = in.readInt();
        location_url = in.readString();
        pts = in.readInt();
        frames = in.readInt();
        sort = in.readInt();
    }

    public LocalResource(Long id, String fileId, String name, String thumbnail, int type, int duration, String location_url, int pts, int frames, int sort) {
        this.id = id;
        this.fileId = fileId;
        this.name = name;
        this.thumbnail = thumbnail;
        this.type = type;
        this.duration = duration;
        this.location_url = location_url;
        this.pts = pts;
        this.frames = frames;
        this.sort = sort;
    }


    /**
     * Sets the same fields as the full constructor but leaves id null, for an item that has no
     * local id yet.
     */
    public LocalResource(String fileId, String name, String thumbnail, int type, int duration, String location_url, int pts, int frames, int sort) {

        this.fileId = fileId;
        this.name = name;
        this.thumbnail = thumbnail;
        this.type = type;
        this.duration = duration;
        this.location_url = location_url;
        this.pts = pts;
        this.frames = frames;
        this.sort = sort;
    }


    /**
     * Returns zero because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getFileId() {
        return this.fileId;
    }


    public int getFrames() {
        return this.frames;
    }

    public Long getId() {
        return this.id;
    }

    public String getLocation_url() {
        return this.location_url;
    }


    public String getName() {
        return this.name;
    }

    public int getPts() {
        return this.pts;
    }

    public int getSort() {
        return this.sort;
    }


    public String getThumbnail() {
        return this.thumbnail;
    }


    public int getType() {
        return this.type;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLocation_url(String location_url) {
        this.location_url = location_url;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setPts(int pts) {
        this.pts = pts;
    }


    public void setSort(int sort) {
        this.sort = sort;
    }


    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Parcel has no nullable long, so a 0 or 1 flag comes before id. For example, id 42 writes 1
     * and then 42, while a null id writes only 0; the Parcel constructor reads it back the same
     * way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(fileId);
        dest.writeString(name);
        dest.writeString(thumbnail);
        dest.writeInt(type);
        dest.writeInt(duration);
        dest.writeString(location_url);
        dest.writeInt(pts);
        dest.writeInt(frames);
        dest.writeInt(sort);
    }

    /**
     * The platform uses this to rebuild single instances and typed arrays from a Parcel.
     */
    public static final Creator<LocalResource> CREATOR = new Creator<LocalResource>() {
        @Override
        public LocalResource createFromParcel(Parcel in) {
            return new LocalResource(in);
        }

        @Override
        public LocalResource[] newArray(int size) {
            return new LocalResource[size];
        }
    };
}
