/*
 * File and URI helpers: reading a stream fully into memory, copying files to paths or content
 * URIs, splitting file names, building export names, keeping the backup location in device
 * settings and finding secondary storage roots. getBackupUri and saveBackupDir share one settings
 * key; a URI string is saved and parsed back on read, with the backup subfolder as the default.
 * Each copy method closes the streams it opens in a finally block.
 */
package com.dranofen.mobi360.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.dranofen.mobi360.AppController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileUtils {
    /**
     * Returns null for a null stream; otherwise it reads in 4096-byte chunks to end of stream and
     * always closes the input, even when a read throws, in which case the IOException propagates.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        byte[] res = null;
        if (in != null) {
            ByteArrayOutputStream out = null;
            try {
                byte[] tmp = new byte[4096];
                out = new ByteArrayOutputStream();
                int num = 0;
                while ((num = in.read(tmp)) != -1) {
                    out.write(tmp, 0, num);
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
                try {
                    in.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            res = out.toByteArray();
        }
        return res;
    }
    
    /**
     * The destination comes first. It is created or truncated; false is returned when the source
     * is missing or any open, read or write throws.
     */
    public static boolean copyFile(String toLocation, String fromLocation) {
        boolean res = false;
        InputStream inputStream = null;
        OutputStream output = null;
        File fromFile = new File(fromLocation);
        File toFile = new File(toLocation);
        byte[] buffer;
        if (fromFile.exists()) {
            try {
                inputStream = new FileInputStream(fromFile);
                output = new FileOutputStream(toFile);
                buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                res = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Takes the text after the last slash, so "dir/a.txt" gives "a.txt". An empty path, an
     * existing directory, a path with no slash, or one whose only slash is at index 0, such as
     * "/a.txt", gives an empty string.
     */
    public static String getFileName(String szFilePath) {
        String szFileName = "";
        if (!TextUtils.isEmpty(szFilePath) && new File(szFilePath).isDirectory() == false) {
            int endPos = szFilePath.lastIndexOf("/");
            if (endPos > 0) {
                szFileName = szFilePath.substring(endPos + 1);
            }
        }
        return szFileName;
    }
    
    /**
     * Cuts at the last dot, so "a.tar.gz" becomes "a.tar"; a dot at index 0, as in ".hidden", or
     * no dot leaves the path unchanged, and null or empty input is returned as is.
     */
    public static String stripExtension(String path) {
        if (!TextUtils.isEmpty(path)) {
            int dotIndex = path.lastIndexOf(".");
            if (dotIndex > 0) {
                path = path.substring(0, dotIndex);
            }
        }
        return path;
    }
    
    /**
     * The text after the last dot: "a.tar.gz" gives "gz", while ".hidden" or a name without a dot
     * gives an empty string. A dot in a directory name also counts.
     */
    public static String getExtension(String path) {
        String result = "";
        if (!TextUtils.isEmpty(path)) {
            int dotIndex = path.lastIndexOf(".");
            if (dotIndex > 0) {
                result = path.substring(dotIndex + 1);
            }
        }
        return result;
    }
    
    /**
     * Returns existFilePath exactly as passed, after logging it.
     */
    public static String getDownloadPath(String existFilePath) {
        if (!TextUtils.isEmpty(existFilePath)) {
            new File(existFilePath);
            String fileName = getFileName(existFilePath);
            stripExtension(fileName);
            getExtension(fileName);
        }
        
        Logger.debug("Get download file path: " + existFilePath);
        return existFilePath;
    }
    
    /**
     * Only contact, call_log and sms, in any case, get a suffix: "contact" becomes "contact_",
     * then local time as yyyyMMdd_HHmmss, then ".vcf"; call_log and sms use their own name as the
     * extension. Any other type is returned unchanged.
     */
    public static String buildExportFileName(long timestamp, String contentType) {
        String fileName = contentType;
        if (contentType.equalsIgnoreCase("contact")) {
            fileName = fileName + "_"
                    + DateFormatter.formatTimestamp(timestamp, "yyyyMMdd_HHmmss")
                    + ".vcf";
        } else if (contentType.equalsIgnoreCase("call_log")) {
            fileName = fileName + "_"
                    + DateFormatter.formatTimestamp(timestamp, "yyyyMMdd_HHmmss")
                    + ".call_log";
        } else if (contentType.equalsIgnoreCase("sms")) {
            fileName = fileName + "_"
                    + DateFormatter.formatTimestamp(timestamp, "yyyyMMdd_HHmmss")
                    + ".sms";
        }
        return fileName;
    }
    
    /**
     * A saved string is parsed as a URI of any scheme; when nothing is saved, a file URI for the
     * backup subfolder is built on each call.
     */
    public static Uri getBackupUri() {
        Uri backupDir = null;
        String backupDirStr = AppController.deviceSettings.getString("com_mobitool_mobi360_string_backup_dir", null);
        if (!TextUtils.isEmpty(backupDirStr)) {
            backupDir = parseUri(backupDirStr);
        } else {
            backupDir = Uri.fromFile(StorageUtils.getSubStorageDir("backup"));
        }
        Logger.debug("Current backup uri: " + backupDir.getPath());
        return backupDir;
    }
    
    public static void saveBackupDir(Uri uri) {
        if (uri != null) {
            Logger.debug("Save backup dir: " + uri.getPath());
            // The whole URI is stored; getBackupUri reads it back through Uri.parse.
            AppController.deviceSettings.setValue("com_mobitool_mobi360_string_backup_dir", uri.toString());
        } else {
            Logger.error("Save backup dir failed, uri is null");
        }
    }
    
    /**
     * Null or empty input gives null instead of a Uri.
     */
    public static Uri parseUri(String path) {
        Uri res = null;
        if (!TextUtils.isEmpty(path)) {
            res = Uri.parse(path);
        }
        return res;
    }
    
    /**
     * Copies the contents of source into uri, which is opened in "wt" mode. Returns false when
     * source does not exist or when any step throws.
     */
    public static boolean copyFileToUri(Context context, Uri uri, File source) {
        boolean res = false;
        InputStream inputStream = null;
        OutputStream output = null;
        ParcelFileDescriptor pfd = null;
        byte[] buffer;
        if (source.exists()) {
            try {
                inputStream = new FileInputStream(source);
                // Mode "wt" opens for writing and truncates, so earlier contents at the URI are
                // replaced. If the resolver returns no descriptor, the next line throws, and the
                // catch-all returns false.
                pfd = context.getContentResolver().
                        openFileDescriptor(uri, "wt");
                output = new FileOutputStream(pfd.getFileDescriptor());
                buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                res = true;
            } catch (FileNotFoundException e) {
                Logger.error(Log.getStackTraceString(e));
            } catch (IOException e) {
                Logger.error(Log.getStackTraceString(e));
            } catch (Exception e) {
                Logger.error(Log.getStackTraceString(e));
            } finally {
                // Each close has its own try, so a failure closing one still lets the others
                // close; the descriptor is closed last, after the stream built on it.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Logger.error(Log.getStackTraceString(e));
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    Logger.error(Log.getStackTraceString(e));
                }
                try {
                    if (pfd != null) {
                        pfd.close();
                    }
                } catch (IOException e) {
                    Logger.error(Log.getStackTraceString(e));
                }
            }
        }
        return res;
    }
    
    /**
     * This is the storage root itself, not the backup subfolder that getBackupUri defaults to.
     */
    public static String getBackupDirPath() {
        return StorageUtils.getStorageRoot().getAbsolutePath();
    }
    
    public static String[] getSecondaryStorageDirs(Context context) {

        Set<String> rv = new HashSet<String>();


        // Before KitKat this variable is the only source; on newer devices it also admits a volume
        // that is not reported as removable.
        String rawSecondaryStorageStr = System.getenv("SECONDARY_STORAGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Use methods available on Android 4.4+

            List<String> paths = new ArrayList<String>();
            // One entry per volume; an entry can be null when its volume is unavailable, and the
            // loop skips it.
            File[] files = context.getExternalFilesDirs(null);
            Logger.debug("Secondary storage dirs size? " + files.length);
            
            for (File f : files) {
                if (f != null) {
                   // Everything before "/Android" is the volume root, so
                   // "/storage/sdcard1/Android/data/p/files" becomes "/storage/sdcard1".
                   String path = f.getPath().split("/Android")[0];
                   Logger.debug("Secondary storage dir path: " + f.getPath() + ", storage path: " + path);
                   // The removable check is used only from Lollipop on; the variable check is a
                   // substring test, so a root contained in any listed path matches.
                   if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  && Environment.isExternalStorageRemovable(f))
                      || rawSecondaryStorageStr != null && rawSecondaryStorageStr.contains(path)) {
                      paths.add(path);
                  }
                }
            }
            
            return paths.toArray(new String[0]);
        }
        else {
            // Old method: all secondary SD cards from the environment variable
            if (!TextUtils.isEmpty(rawSecondaryStorageStr)) {
                // Entries are split on File.pathSeparator and collected in a set, so duplicates
                // collapse and their order is not kept.
                Collections.addAll(rv, rawSecondaryStorageStr.split(File.pathSeparator));
            }
        }
        return rv.toArray(new String[rv.size()]);
    }
}
