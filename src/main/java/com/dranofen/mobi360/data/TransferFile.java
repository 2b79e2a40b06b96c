package com.dranofen.mobi360.data;

/**
 * One file of a TransferRecord, stored with it in RecordDatabase. Kryo rebuilds it through the
 * no-argument constructor.
 */
public class TransferFile {

    /** Position in the record's items list. */
    public int index;
    /** Display name of the file. */
    public String fileName;
    /** Download URL while receiving; the local path once the file is on this device. */
    public String path;
    /** Album folder the file is saved into, under its category folder. */
    public String subDir;
    /** Category such as image, music, video, app, app_data, contact, sms or call_log. */
    public String category;
    /** Package name of a transferred app, put before its file name. */
    public String prefix;
    /** Name of the sending device. */
    public String sender;
    public long timestamp;
    /** 0 completed, 1 failed, 2 receiving, 3 queued, 4 canceled or no space. */
    public int status;
    public long size;
    /** Percent downloaded. */
    public int progress;
    public int rate;
    /** Formatted download speed, e.g. "1.2 MB/s". */
    public String speed;

    public TransferFile() {
    }
}
