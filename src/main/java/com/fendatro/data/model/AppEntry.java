package com.fendatro.data.model;

/**
 * Entry for an application, ordered by app name without regard to case.
 */
public class AppEntry extends MediaEntry implements Comparable {

    private String appName;
    private String packageName;
    private boolean system;
    private boolean removable;

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object other) {
        return compareByAppName((AppEntry) other);
    }

    /**
     * Constructor for the convenience. Set the properties.
     *
     * @param appName    The application name
     * @param packageName The packageName of the application
     * @param name        The entry name
     * @param isSys       Whether the application is a system application
     * @param isRemovable Whether the application can be removed
     */
    public AppEntry(String appName, String packageName, String name, boolean isSys, boolean isRemovable) {
        this.appName = appName;
        this.packageName = packageName;
        setName(name);
        system = isSys;
        removable = isRemovable;
    }

    /**
     * @return The application name.
     */
    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Compares lower-cased names, so "alpha" sorts before "Beta". Throws IllegalArgumentException
     * if this entry's name is null; a null other entry or other name throws NullPointerException.
     */
    public int compareByAppName(AppEntry other) {
        if (appName == null) {
            throw new IllegalArgumentException();
        }
        return appName.toLowerCase().compareTo(other.getAppName().toLowerCase());
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isRemovable() {
        return removable;
    }
}
