/*
 * Stand-in for com.crashlytics.android.Crashlytics, the Crashlytics kit handed to Fabric.with
 * (Crashlytics is not served). It reports nothing; crash reporting is not rebuilt.
 */
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }
}
