package com.dorvevex.missyou.model;

import com.google.gson.annotations.SerializedName;

/** A cloud video category (obtaintypes' data.types); one tab each. */
public class CloudCategory {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("name_en")
    public String name_en;
}
