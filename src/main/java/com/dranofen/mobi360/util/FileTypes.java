/*
 * Maps file paths to MIME types, content categories and action-array resources, and deletes files.
 * getMimeType hard-codes flv and mp3 and otherwise asks Android's MimeTypeMap. getFileItem builds
 * on it to tag a PeerInfo, and falls back to the extension for vcf, sms and call_log exports.
 * getOptionArray picks its menu from its own MIME lookup, and deleteFile reports a removal to the
 * media scanner.
 */
package com.dranofen.mobi360.util;

import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.data.PeerInfo;

import java.io.File;

public class FileTypes {
    
    public static String getMimeType(String url) {
        String type = null;
        try {
            // Everything after the last dot is the extension; with no dot, lastIndexOf gives -1,
            // so the whole url is used. A null url throws here, and the method returns null.
            String extension = url.substring(url.lastIndexOf(".") + 1);
            
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            
            // The match ignores case, so "clip.FLV" yields "video/x-flv" and "song.mp3" yields
            // "audio/mpeg".
            if (extension != null && (extension.equalsIgnoreCase("flv") || extension.equalsIgnoreCase("mp3"))) {
                if (extension.equalsIgnoreCase("flv")) {
                    type = "video/x-flv";
                } else if (extension.equalsIgnoreCase("mp3")) {
                    type = "audio/mpeg";
                } else if (extension.equalsIgnoreCase("jpg")) {
                    type = "image/jpeg";
                }
            } else {
                // Other extensions are lowercased before the lookup, which returns null for
                // unknown ones.
                type = myMime.getMimeTypeFromExtension(extension.toLowerCase());
            }
        } catch (Exception e) {
            Logger.info("FileTypeUtil: get mime type error.");
            e.printStackTrace();
        }

        return type;
    }
    
    /**
     * Stores a category through setCategory: image, video, music or app by MIME type, otherwise
     * contact, sms or call_log by extension. A file matching none of these keeps whatever the
     * PeerInfo constructor set.
     */
    public static PeerInfo getFileItem(String url) {
        PeerInfo item = new PeerInfo(url, "file");
        String mimeType = null;
        try {
            // An exception anywhere in the try is logged, and the item is returned with whatever
            // category was already set.
            String extension = url.substring(url.lastIndexOf(".") + 1);
            mimeType = FileTypes.getMimeType(url);

            if (mimeType != null) {
                if (mimeType.startsWith("image")) {
                    item.setCategory("image");
                } else if (mimeType.startsWith("video")) {
                    item.setCategory("video");
                } else if (mimeType.startsWith("audio")) {
                    item.setCategory("music");
                } else if (mimeType.contains("vnd.android.package-archive")) {
                    item.setCategory("app");
                } else if (extension != null) {
                    if (extension.equalsIgnoreCase("vcf")) {
                        item.setCategory("contact");
                    } else if (extension.equalsIgnoreCase("sms")) {
                        item.setCategory("sms");
                    } else if (extension.equalsIgnoreCase("call_log")) {
                        item.setCategory("call_log");
                    }
                }
            } else {
                if (extension != null) {
                    if (extension.equalsIgnoreCase("vcf")) {
                        item.setCategory("contact");
                    } else if (extension.equalsIgnoreCase("sms")) {
                        item.setCategory("sms");
                    } else if (extension.equalsIgnoreCase("call_log")) {
                        item.setCategory("call_log");
                    }
                }
            }

        } catch (Exception e) {
            Logger.info("FileTypeUtil: get mime type error.");
            e.printStackTrace();
        }
        return item;
    }
    
    
    public static int getOptionArray(String url) {
    	int resourceId = R.array.open_action_2;
    	MimeTypeMap mime = MimeTypeMap.getSingleton();
        // The extension comes from getFileExtensionFromUrl rather than getMimeType, so the
        // hard-coded flv and mp3 types do not apply here.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = mime.getMimeTypeFromExtension(extension);
        if (url != null) {
            try {
                url.substring(url.lastIndexOf(".") + 1);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        
        Logger.info("getOptionArray, mimeType: " + mimeType);

        // Without a MIME type the default open_action_2 array is kept; a .apk url whose lookup
        // gives the package-archive type is neither image nor media, so it lands on apk_action_2.
        if (mimeType != null) {
            if (mimeType.startsWith("image")) {
            	resourceId = R.array.view_action;
            } else if (mimeType.startsWith("video")
                    || mimeType.startsWith("audio")) {
            	resourceId = R.array.play_action_2;
            } else if (url.endsWith("apk")) {
            	resourceId = R.array.apk_action_2;
            }
        }
        
        return resourceId;
    }
    
    public static boolean deleteFilePath(String filePath) {
        return deleteFile(new File(filePath));
    }

    public static boolean deleteFile(File file) {
        boolean result = false;
        // Only a successful delete triggers the media scan of the removed path, so media listings
        // can drop it; a failed delete only logs.
        if (file.delete()) {
            result = true;
            Logger.info("Deleted file " + file.getAbsolutePath() + " completed.");
                MediaScannerConnection
                        .scanFile(AppController.instance.getApplicationContext(), 
                                new String[]{file.getAbsolutePath()}, null, null);
        } else {
            Logger.info("Deleted file " + file.getAbsolutePath() + " failed.");
        }
        return result;
    }
    
}
