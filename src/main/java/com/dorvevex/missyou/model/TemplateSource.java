/*
 * Holds one template description as Gson reads it from JSON, and carries it between Android
 * components as a Parcelable. Each @SerializedName fixes the JSON key, independent of the Java
 * field name. A Parcel has no field names, so the Parcel constructor must read fields in exactly
 * the order writeToParcel writes them: an int, three strings, two ints, two strings, an int, a
 * string. If the two orders differ, every later value is shifted.
 */
package com.dorvevex.missyou.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TemplateSource implements Parcelable {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("name_en")
    public String name_en;

    @SerializedName("gateway")
    public String gateway;

    @SerializedName("duration")
    public int duration;

    @SerializedName("version")
    public int version;

    @SerializedName("path")
    public String path;

    @SerializedName("thumbnail")
    public String thumbnail;

    @SerializedName("frames")
    public int frames;

    @SerializedName("description")
    public String description;

    public TemplateSource(Parcel in) {
        id = in.readInt();
        name = in.readString();
        name_en = in.readString();
        gateway = in.readString();
        duration = in.readInt();
        version = in.readInt();
        path = in.readString();
        thumbnail = in.readString();
        frames = in.readInt();
        description = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR; Android calls createFromParcel to rebuild an
     * instance and newArray to allocate typed arrays.
     */
    public static final Creator<TemplateSource> CREATOR = new Creator<TemplateSource>() {
        @Override
        public TemplateSource createFromParcel(Parcel in) {
            return new TemplateSource(in);
        }

        @Override
        public TemplateSource[] newArray(int size) {
            return new TemplateSource[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        // Produces key:value pairs joined by semicolons, with none after description; null strings
        // print as null, e.g. id:3;name:null;...
        String ret = "";
        ret += "id:" + id + ";";
        ret += "name:" + name + ";";
        ret += "name_en:" + name_en + ";";
        ret += "gateway:" + gateway + ";";
        ret += "duration:" + duration + ";";
        ret += "version:" + version + ";";
        ret += "path:" + path + ";";
        ret += "thumbnail:" + thumbnail + ";";
        ret += "frames:" + frames + ";";
        ret += "description:" + description;
        return ret;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(name_en);
        dest.writeString(gateway);
        dest.writeInt(duration);
        dest.writeInt(version);
        dest.writeString(path);
        dest.writeString(thumbnail);
        dest.writeInt(frames);
        dest.writeString(description);
    }
}
