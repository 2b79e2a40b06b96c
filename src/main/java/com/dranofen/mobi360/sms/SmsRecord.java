/*
 * Holds one SMS row and converts it to the JSON line used by SmsBackup, whose keys come from the
 * @SerializedName annotations.
 */
package com.dranofen.mobi360.sms;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SmsRecord {
    /**
     * Exported under the key "id"; messageId and threadId have setters but no getters, so restore
     * never reads them back.
     */
    @SerializedName("id")
    private int messageId;

    @SerializedName("thread_id")
    private int threadId;

    @SerializedName("type")
    private int type;

    @SerializedName("date")
    private long date;

    @SerializedName("date_sent")
    private long dateSent;

    @SerializedName("body")
    private String body;

    @SerializedName("address")
    private String address;

    /**
     * Holds whatever int the cursor returned for the read column and is put back unchanged on
     * restore.
     */
    @SerializedName("read")
    private int read;

    @SerializedName("seen")
    private int seen;

    /**
     * Gson builds instances through this no-argument constructor when parsing a line.
     */
    public SmsRecord(){

    }
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setThreadId(int threadId){
        this.threadId = threadId;
    }

    public void setMessageId(int id){
        this.messageId = id;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getSeen() {
        return seen;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    /**
     * Gson skips null fields by default, so a message with no body or address is written without
     * that key and reads back as null.
     */
    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
