package com.dranofen.mobi360.data;

/**
 * A file picked for sending: its path as name, its category (such as image, music, video, app,
 * app_data, contact, sms or call_log), and optionally its album and, in extra, an app's package
 * name. Album stays null until it is set.
 */
public class PeerInfo {

    private String name;
    private String category;
    private String album;
    private String extra;

    /**
     * Extra stays null.
     */
    public PeerInfo(String name, String category) {
        this.name = name;
        this.category = category;
        this.album = null;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
