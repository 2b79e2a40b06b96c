/*
 * Gathers the fields shared by the entry subclasses in this package, such as id, name, size, path,
 * timestamp, selection and storage type, mostly behind plain accessors. Only the timestamp is
 * changed on its way in.
 */
package com.fendatro.data.model;

/**
 * Base entry holding file data plus per-item selection and storage type.
 */
public class MediaEntry {

    private int id;
    private String name;
    private long size;

    private long timestamp;
    private String filePath;
    private int mediaType;
    private String title;

    private int storageType;
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        // Stores 1000 times the argument, so setTimestamp(5) makes getTimestamp return 5000;
        // passing a value read back from getTimestamp would scale it a second time.
        this.timestamp = 1000l * timestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

}
