/*
 * Holds one design template's metadata: ids, names in two languages, thumbnail, directory, type,
 * speed, version, url, duration, text and sort order. It implements Parcelable so a Template can
 * be handed between Android components. writeToParcel and the Parcel constructor serialise the
 * fields in one fixed order, with a presence byte for the nullable id. CREATOR rebuilds instances
 * from that stream, so the write order and the read order must always change together.
 */
package com.dorvevex.missyou.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A design template: the built-in ones ("local_*") and the downloaded ones ("yun_<id>"). Row of
 * TEMPLATE (TemplateDao); travels as an intent extra.
 */
public class Template implements Parcelable {
    /**
     * The only non-String field that can be null, which is why the parcel format carries a
     * presence byte for it.
     */
    private Long id;
    private String templateId;
    private String name;
    private String name_en;
    private String thumbnail;
    private String directory;
    private int type;
    private int speed;
    private int version;
    private String url;
    private int duration;
    private String text;
    private int sort;

    /**
     * Parameters follow the same field order the parcel code uses; the id-less overload delegates
     * here with a null id.
     */
    public Template(Long id, String templateId, String name, String name_en, String thumbnail, String directory,
            int type, int speed, int version, String url, int duration, String text, int sort) {
        this.id = id;
        this.templateId = templateId;
        this.name = name;
        this.name_en = name_en;
        this.thumbnail = thumbnail;
        this.directory = directory;
        this.type = type;
        this.speed = speed;
        this.version = version;
        this.url = url;
        this.duration = duration;
        this.text = text;
        this.sort = sort;
    }

    /** id stays null until the row is inserted. */
    public Template(String templateId, String name, String name_en, String thumbnail, String directory,
            int type, int speed, int version, String url, int duration, String text, int sort) {
        this(null, templateId, name, name_en, thumbnail, directory, type, speed, version, url, duration, text, sort);
    }

    public Template(Parcel in) {
        // Same order as writeToParcel; a presence byte comes before id.
        id = in.readByte() == 0 ? null : in.readLong();
        // Strings written as null through writeString come back as null from readString, so any
        // String field may be null after unparcelling.
        templateId = in.readString();
        name = in.readString();
        name_en = in.readString();
        thumbnail = in.readString();
        directory = in.readString();
        type = in.readInt();
        speed = in.readInt();
        version = in.readInt();
        url = in.readString();
        duration = in.readInt();
        text = in.readString();
        sort = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A 0 byte marks a null id and no long follows. A 1 byte is followed by the value: id 7 is
        // written as byte 1, then long 7.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        // From here the order must mirror Template(Parcel) exactly. Swapping two neighbouring ints
        // such as type and speed would not fail; it would silently exchange their values.
        dest.writeString(templateId);
        dest.writeString(name);
        dest.writeString(name_en);
        dest.writeString(thumbnail);
        dest.writeString(directory);
        dest.writeInt(type);
        dest.writeInt(speed);
        dest.writeInt(version);
        dest.writeString(url);
        dest.writeInt(duration);
        dest.writeString(text);
        dest.writeInt(sort);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to unparcel Templates; newArray lets it build typed
     * arrays for Parcelable array extras.
     */
    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

    public Long getId() {
        return this.id;
    }

    /**
     * Setting id back to null makes the next writeToParcel emit the 0 presence byte.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getTemplateId() {
        return this.templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName_en() {
        return this.name_en;
    }

    public void setName_en(String name_en) {
        this.name_en = name_en;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDirectory() {
        return this.directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSpeed() {
        return this.speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSort() {
        return this.sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
