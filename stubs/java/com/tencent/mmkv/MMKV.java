/*
 * Stand-in for MMKV (com.tencent:mmkv), whose core is a native Android library that does not load
 * on the JVM: the default store is a properties file in the app's files directory, written on each
 * change. Only the members that the app calls.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

public class MMKV {
    private static String rootDir;

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        rootDir = dir.getAbsolutePath();
        return rootDir;
    }

    public static MMKV defaultMMKV() {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        // Each call loads a new object from the file, and each keeps its own copy of the values,
        // so a write through one is not seen by another and rewrites the file from its own copy;
        // MMKV shares one store.
        return new MMKV(new File(rootDir, "mmkv.default"));
    }

    public boolean encode(String key, String value) {
        return store(key, value);
    }

    public boolean encode(String key, int value) {
        return store(key, String.valueOf(value));
    }

    public boolean encode(String key, long value) {
        return store(key, String.valueOf(value));
    }

    public boolean encode(String key, float value) {
        return store(key, String.valueOf(value));
    }

    public boolean encode(String key, double value) {
        return store(key, String.valueOf(value));
    }

    public boolean encode(String key, boolean value) {
        return store(key, String.valueOf(value));
    }

    public boolean encode(String key, byte[] value) {
        return store(key, Base64.getEncoder().encodeToString(value));
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    private synchronized boolean store(String key, String value) {
        values.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
