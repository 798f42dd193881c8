/*
 * Holds one locally stored package record as mutable fields with getters and setters, and no other
 * logic. The all-fields constructor takes a known id, and the shorter one passes a null id for a
 * record that has not been inserted yet.
 */
package com.dorvevex.missyou.model;

/** A firmware package downloaded for one device type (row of PACKAGE_LOCAL). */
public class PackageLocal {
    /**
     * Boxed so it can be null. The int fields platformId, type and version cannot be null and
     * default to 0.
     */
    private Long id;
    private int platformId;
    private String name;
    private String packagename;
    private int type;
    private int version;
    /** The downloaded file. */
    private String path;
    private String description;

    public PackageLocal(Long id, int platformId, String name, String packagename, int type, int version,
            String path, String description) {
        this.id = id;
        this.platformId = platformId;
        this.name = name;
        this.packagename = packagename;
        this.type = type;
        this.version = version;
        this.path = path;
        this.description = description;
    }

    public PackageLocal(int platformId, String name, String packagename, int type, int version, String path,
            String description) {
        // Delegates with id null; every other argument keeps its position.
        this(null, platformId, name, packagename, type, version, path, description);
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getPlatformId() {
        return this.platformId;
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackagename() {
        return this.packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * May return null when no path was set; callers must check before opening a file from it.
     */
    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
