package com.dorvevex.missyou.model;

import com.google.gson.annotations.SerializedName;

/** Server reply wrapper: {"code":0,"msg":"","data":...}; code != 0 is an error described by msg. */
public class Response<T> {
    @SerializedName("code")
    public int code;

    @SerializedName("msg")
    public String msg;

    @SerializedName("data")
    public T data;
}
