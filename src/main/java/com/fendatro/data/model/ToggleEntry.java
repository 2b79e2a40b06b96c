package com.fendatro.data.model;

/**
 * A generic domain entry which describes a toggling {@code java.lang.Boolean}
 * value.
 */
public class ToggleEntry extends MediaEntry {

    /**
     * Starts disabled, with a null description until one is set.
     */
    private boolean enabled;
    private String description;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
