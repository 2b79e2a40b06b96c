/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.Tracker
 * (play-services-analytics does not resolve). It keeps its tracking id and the two switches
 * AppController sets; it records and sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
    private final String trackingId;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }
}
