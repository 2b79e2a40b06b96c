/*
 * Adds a readable, settable duration to the shared MediaEntry fields.
 */
package com.fendatro.data.model;

public class DurationEntry extends MediaEntry {

    private long duration;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
