/*
 * Cloud video as parsed from JSON by Gson through the SerializedName fields, and passed between
 * screens as a Parcelable. The Parcel constructor and writeToParcel must handle the fields in the
 * same order, or values shift into the wrong fields.
 */
package com.dorvevex.missyou.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** One video of a cloud category (obtainvideos); handed to the preview screen as an extra. */
public class CloudVideo implements Parcelable {
    /**
     * Field names in SerializedName must match the JSON keys exactly, or the field stays at its
     * default.
     */
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("name_en")
    public String name_en;

    /** Seconds. */
    @SerializedName("duration")
    public int duration;

    /** Image URL. */
    @SerializedName("thumbnail")
    public String thumbnail;

    /** Bytes. */
    @SerializedName("size")
    public long size;

    @SerializedName("price")
    public float price;

    /**
     * Also used by CREATOR; it reads exactly seven values, as written.
     */
    public CloudVideo(Parcel in) {
        // Same order as writeToParcel.
        id = in.readInt();
        name = in.readString();
        name_en = in.readString();
        duration = in.readInt();
        thumbnail = in.readString();
        size = in.readLong();
        price = in.readFloat();
    }

    /**
     * flags is ignored; the field order here defines the Parcel layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(name_en);
        dest.writeInt(duration);
        dest.writeString(thumbnail);
        dest.writeLong(size);
        dest.writeFloat(price);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild objects and arrays from a Parcel.
     */
    public static final Creator<CloudVideo> CREATOR = new Creator<CloudVideo>() {
        @Override
        public CloudVideo createFromParcel(Parcel in) {
            return new CloudVideo(in);
        }

        @Override
        public CloudVideo[] newArray(int size) {
            return new CloudVideo[size];
        }
    };
}
