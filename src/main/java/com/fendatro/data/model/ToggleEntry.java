package com.fendatro.data.model;

/**
 * A generic domain entry which describes a toggling {@code java.lang.Boolean}
 * value.
 */
public class ToggleEntry extends MediaEntry {

    /**
     * Starts disabled, with a null album name until one is set.
     */
    private boolean enabled;
    private String albumName;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

}
