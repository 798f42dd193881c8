package com.dorvevex.missyou.model;

import com.google.gson.annotations.SerializedName;

/** An app or firmware package on the server (obtainapplication, obtainfirmwarelist). */
public class PackageInfo {
    @SerializedName("id")
    public int id;
    @SerializedName("platform_id")
    public int platform_id;
    @SerializedName("name")
    public String name;
    @SerializedName("packagename")
    public String packagename;
    /** Device type the firmware is for. */
    @SerializedName("type")
    public int type;
    @SerializedName("version")
    public int version;
    /** Download path, relative to the download host. */
    @SerializedName("path")
    public String path;
    @SerializedName("description")
    public String description;
}
