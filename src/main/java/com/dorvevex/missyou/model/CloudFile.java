/*
 * Entity for one row of CLOUD_FILE, filled by CloudFileDao through the full constructor when a row
 * is read and through the setters when an entity is refreshed. Plain fields with getters and
 * setters; it holds no logic.
 */
package com.dorvevex.missyou.model;

/** A cloud video saved to the device (row of CLOUD_FILE); its id is the cloud video id. */
public class CloudFile {
    /**
     * Value stored in fileType for video rows.
     */
    public static final int FILE_TYPE_VIDEO = 1;

    /**
     * Value stored in saveStatus for a saved row.
     */
    public static final int SAVE_STATUS_TRUE = 1;

    /**
     * Boxed, so it can be null before insert; CloudFileDao binds no key then and writes the row id
     * back after insert.
     */
    private Long id;
    private int fileType;
    /**
     * Name and name_en may be null; the matching TEXT columns allow NULL.
     */
    private String name;
    private String name_en;
    private long size;
    /** Local copy of the video. */
    private String path;
    /**
     * Stored in a REAL column; the DAO binds it as a double and reads it back as a float.
     */
    private float price;
    private int duration;
    /** Local copy of the thumbnail. */
    private String thumbnail;
    private int saveStatus;

    /**
     * Parameter order follows the column order, which CloudFileDao.readEntity relies on when it
     * passes cursor values positionally.
     */
    public CloudFile(Long id, int fileType, String name, String name_en, long size, String path, float price,
            int duration, String thumbnail, int saveStatus) {
        this.id = id;
        this.fileType = fileType;
        this.name = name;
        this.name_en = name_en;
        this.size = size;
        this.path = path;
        this.price = price;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.saveStatus = saveStatus;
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

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getPrice() {
        return this.price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getSaveStatus() {
        return this.saveStatus;
    }

    public void setSaveStatus(int saveStatus) {
        this.saveStatus = saveStatus;
    }
}
