package com.dranofen.mobi360.data;

/**
 * A discovered peer device with a display name and an address. Status stays null until it is set.
 */
public class SendItem {

    private String name;
    private String address;
    private String status;
    private String extra;

    /**
     * The ip argument is stored as the address. Extra stays null.
     */
    public SendItem(String name, String ip) {
        this.name = name;
        this.address = ip;
        this.status = null;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
