// Stand-in for SnappyDB's com.snappydb.DB (snappydb-lib): a key-value store whose objects are serialised with Kryo.
// The real SnappyDB runs on native LevelDB libraries built for Android only, which cannot load on this JVM.
// This one keeps each key in its own file inside the store's directory; the file name is the URL-encoded key.
// A write goes to KEY#tmp first and is then renamed over the key's file.
package com.snappydb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DB {

    private final File dir;
    private final Kryo kryo = new Kryo();

    DB(File dir) throws SnappydbException {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new SnappydbException("Can not create database directory " + dir);
        }
    }

    public synchronized void put(String key, Object value) throws SnappydbException {
        if (key == null || value == null) {
            throw new SnappydbException("Key and value must not be null");
        }
        File file = fileOf(key);
        File tmp = new File(dir, file.getName() + "#tmp");
        try {
            Output output = new Output(new FileOutputStream(tmp));
            try {
                kryo.writeObject(output, value);
            } finally {
                output.close();
            }
        } catch (Exception e) {
            tmp.delete();
            throw new SnappydbException("Failed to put key " + key, e);
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new SnappydbException("Failed to put key " + key);
        }
    }

    public synchronized <T> T getObject(String key, Class<T> className) throws SnappydbException {
        File file = fileOf(key);
        if (!file.isFile()) {
            throw new SnappydbException("Failed to get key " + key + ": NotFound");
        }
        try {
            Input input = new Input(new FileInputStream(file));
            try {
                return kryo.readObject(input, className);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            throw new SnappydbException("Failed to get key " + key, e);
        }
    }

    public synchronized boolean exists(String key) throws SnappydbException {
        return fileOf(key).isFile();
    }

    public synchronized void del(String key) throws SnappydbException {
        File file = fileOf(key);
        if (file.exists() && !file.delete()) {
            throw new SnappydbException("Failed to delete key " + key);
        }
    }

    /**
     * The keys starting with prefix, in ascending order as the real store iterates them.
     */
    public synchronized String[] findKeys(String prefix) throws SnappydbException {
        List<String> keys = new ArrayList<String>();
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.contains("#")) {
                    continue;   // a write in progress; encoded keys never hold '#'
                }
                String key = decode(name);
                if (key.startsWith(prefix)) {
                    keys.add(key);
                }
            }
        }
        Collections.sort(keys);
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * Deletes every key and the store's directory.
     */
    public synchronized void destroy() throws SnappydbException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (dir.exists() && !dir.delete()) {
            throw new SnappydbException("Failed to destroy database " + dir);
        }
    }

    private File fileOf(String key) throws SnappydbException {
        if (key == null) {
            throw new SnappydbException("Key must not be null");
        }
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SnappydbException("Bad key " + key, e);
        }
    }

    private static String decode(String name) throws SnappydbException {
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SnappydbException("Bad file name " + name, e);
        }
    }
}
