package com.fendatro.data.model;

/**
 * The current transfering progress
 * 
 */
public class TransferProgress {
    /** Total number of media */
    private int total;
    /** Number of transferred media */
    private int count;
    /** Number of transferred bytes */
    private long bytes;
    /** Current state of transfering */
    private int state;

    /**
     * Sets total number of media to be transferred.
     * 
     * @param total Total number of media to be transferred.
     */
    public void setTotal(int total) {
        // Total and state are write-only here: nothing in this class reads them back.
        this.total = total;
    }

    /** Gets the number of transferred media */
    public int getCount() {
        return count;
    }

    /**
     * Sets number of transfered media.
     * 
     * @param count The number of transfered media.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /** Gets the number of transferred bytes */
    public long getBytes() {
        return bytes;
    }

    /**
     * Sets number of transfered bytes.
     * 
     * @param bytes The number of transfered bytes.
     */
    public void setBytes(long bytes) {
        // Bytes is a long, so totals past the int range do not overflow, while the media count is
        // an int.
        this.bytes = bytes;
    }

    /**
     * Sets transfering state.
     * 
     * @param state One of transfering states.
     */
    public void setState(int state) {
        this.state = state;
    }
}
