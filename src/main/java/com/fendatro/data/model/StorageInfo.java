package com.fendatro.data.model;

/**
 * Audio entry carrying its album art path and its duration.
 */
public class StorageInfo extends MediaEntry {

    private long duration;
    private String albumArtPath;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getAlbumArtPath() {
        return albumArtPath;
    }

    public void setAlbumArtPath(String albumArtPath) {
        this.albumArtPath = albumArtPath;
    }

}
