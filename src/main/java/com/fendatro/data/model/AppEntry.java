package com.fendatro.data.model;

/**
 * Entry of the file browser: a file or folder with its shown name, a description (folder, parent
 * folder or size) and its path as name, ordered by shown name without regard to case.
 */
public class AppEntry extends MediaEntry implements Comparable {

    private String fileName;
    private String description;
    private boolean directory;
    private boolean parent;

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object other) {
        return compareByFileName((AppEntry) other);
    }

    /**
     * Constructor for the convenience. Set the properties.
     *
     * @param fileName    The shown name
     * @param description The folder, parent folder or size text
     * @param name        The entry's path
     * @param isDirectory Whether the entry is a folder
     * @param isParent    Whether the entry leads to the parent folder
     */
    public AppEntry(String fileName, String description, String name, boolean isDirectory, boolean isParent) {
        this.fileName = fileName;
        this.description = description;
        setName(name);
        directory = isDirectory;
        parent = isParent;
    }

    /**
     * @return The shown name.
     */
    public String getFileName() {
        return fileName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Compares lower-cased names, so "alpha" sorts before "Beta". Throws IllegalArgumentException
     * if this entry's name is null; a null other entry or other name throws NullPointerException.
     */
    public int compareByFileName(AppEntry other) {
        if (fileName == null) {
            throw new IllegalArgumentException();
        }
        return fileName.toLowerCase().compareTo(other.getFileName().toLowerCase());
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isParent() {
        return parent;
    }
}
