/*
 * Plain entity for one saved router network: a nullable Long row key plus the SSID and password.
 * RouterWifiInfoDao builds instances through the three-argument constructor, reads and writes them
 * through the getters and setters, and sets id after an insert.
 */
package com.dorvevex.missyou.model;

/** A router network and its password, offered again when a device joins a router. */
public class RouterWifiInfo {
    private Long id;
    private String ssid;
    private String password;

    public RouterWifiInfo(Long id, String ssid, String password) {
        this.id = id;
        this.ssid = ssid;
        this.password = password;
    }

    /**
     * Leaves id null, so the DAO binds no key and SQLite assigns one on insert.
     */
    public RouterWifiInfo(String ssid, String password) {
        this(null, ssid, password);
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSsid() {
        return this.ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
