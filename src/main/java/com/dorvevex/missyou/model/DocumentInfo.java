/*
 * Holds one document entry that Gson fills from the JSON keys named in @SerializedName, and passes
 * it between Android components as a Parcelable.
 */
package com.dorvevex.missyou.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DocumentInfo implements Parcelable {
    @SerializedName("description")
    public String description;
    @SerializedName("path")
    public String path;
    @SerializedName("name")
    public String name;
    @SerializedName("version")
    public int version;
    @SerializedName("packagename")
    public String packagename;
    @SerializedName("id")
    public int id;
    @SerializedName("platform_id")
    public int platform_id;


    /**
     * Reads fields in exactly the order writeToParcel writes them: id, platform_id, name,
     * packagename, version, path, description. Changing the order on one side only misassigns
     * values; for example, name would receive the packagename string.
     */
    public DocumentInfo(Parcel in) {
        id = in.readInt();
        platform_id = in.readInt();
        name = in.readString();
        packagename = in.readString();
        version = in.readInt();
        path = in.readString();
        description = in.readString();
    }

    /**
     * Parcelable requires this: createFromParcel rebuilds one instance and newArray makes typed
     * arrays.
     */
    public static final Creator<DocumentInfo> CREATOR = new Creator<DocumentInfo>() {
        @Override
        public DocumentInfo createFromParcel(Parcel in) {
            return new DocumentInfo(in);
        }

        @Override
        public DocumentInfo[] newArray(int size) {
            return new DocumentInfo[size];
        }
    };

    /**
     * Returns zero because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(platform_id);
        dest.writeString(name);
        dest.writeString(packagename);
        dest.writeInt(version);
        dest.writeString(path);
        dest.writeString(description);
    }
}
