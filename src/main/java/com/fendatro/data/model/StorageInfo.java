package com.fendatro.data.model;

/**
 * Entry carrying a display label and a total byte count.
 */
public class StorageInfo extends MediaEntry {

    private long totalBytes;
    private String label;

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
