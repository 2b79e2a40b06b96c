/*
 * Gson model of a transfer request: the sender, the total size and an array of file entries, each
 * carrying a path, type, album and package name under the JSON keys given by @SerializedName.
 */
package com.dranofen.mobi360.http.request;

import com.google.gson.annotations.SerializedName;

public class TransferRequest {
    @SerializedName("sender")
    public String sender;
    @SerializedName("total_size")
    public long totalSize;
    @SerializedName("files")
    public FileEntry[] files;

    public static class FileEntry {
        @SerializedName("file_path")
        public String filePath;
        @SerializedName("type")
        public String type;
        @SerializedName("album")
        public String album;
        @SerializedName("package")
        public String packageName;
    }
}
