/*
 * Maps an integer transfer type to the icon, title string and English label used to show it. The
 * constructor resolves the icon and title once from the type, and the getters only read these
 * fields back. Types 1 to 6 are known; any other value leaves both resource ids at 0 and gives the
 * label "Unknown".
 */
package com.dranofen.mobi360.data;

import com.mobitool.mobi360.R;

public class TransferType {

    private int type;
    private int iconRes;
    private int titleRes;

    public TransferType(int type) {
        this.type = type;
        resolveResources();
    }

    public int getType() {
        return type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Types 4 and 6 share the same file icon and differ only in their title.
     */
    private void resolveResources() {
        switch(type) {
            case 1:
                iconRes = R.drawable.ic_easytransfer_photo;
                titleRes = R.string.send_picture;
                break;
            case 2:
                iconRes = R.drawable.ic_easytransfer_music;
                titleRes = R.string.send_music;
                break;
            case 3:
                iconRes = R.drawable.ic_easytransfer_video;
                titleRes = R.string.send_video;
                break;
            case 4:
                iconRes = R.drawable.ic_easytransfer_file;
                titleRes = R.string.send_file;
                break;
            case 5:
                iconRes = R.drawable.ic_easytransfer_apk;
                titleRes = R.string.send_app;
                break;
            case 6:
                iconRes = R.drawable.ic_easytransfer_file;
                titleRes = R.string.send_all;
                break;
        }
    }

    @Override
    public String toString() {
        String result = "Unknown";
        switch(type) {
            case 1:
                result = "Send picture";
                break;
            case 2:
                result = "Send music";
                break;
            case 3:
                result = "Send video";
                break;
            case 4:
                result = "Send file";
                break;
            case 5:
                result = "Send app";
                break;
            case 6:
                result = "Send all";
                break;
        }

        return result;
    }

}
