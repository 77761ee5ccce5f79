/*
 * Resolves the SDK's working folders under the app's internal files directory and copies assets
 * out of the APK into files. init must run before any folder getter, because each getter resolves
 * against the stored filesDir. Each getter creates its folder when needed and returns its path
 * with a trailing separator. Model files go to a hidden .bundles folder, which is resolved from
 * the Context directly, and only missing ones are copied.
 */
package com.alraro.argear.sdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * The SDK's folders under the app's files dir, and copies from the app's assets.
 */
public class FileUtils {

    /**
     * Asset names that copyModelFileToSDCard copies one by one into .bundles; each name is opened
     * as given from the root of the assets.
     */
    private static final String[] MODEL_FILES = {"fd.bin", "ft.bin", "pd.bin", "ht.bin", "ps.bin", "bp.bin"};

    private static File filesDir;

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static String getItemsDir() {
        return folder("items");
    }

    public static String getResourceDir() {
        return folder("resources");
    }

    public static String getArchiveDir() {
        return folder("archives");
    }

    private static String folder(String name) {
        File dir = new File(filesDir, name);
        dir.mkdirs();
        // The trailing separator lets callers append relative names directly, as the tests do with
        // getItemsDir() + "cat/cat/item.json".
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Copies through the given buffer, which may be direct and so have no backing array.
     */
    public static void copyStream(OutputStream out, InputStream in, ByteBuffer buffer) throws IOException {
        ReadableByteChannel source = Channels.newChannel(in);
        WritableByteChannel target = Channels.newChannel(out);
        buffer.clear();
        // A read may fill only part of the buffer, so flip exposes just the bytes read. The inner
        // loop repeats write because one channel write need not drain the buffer. Neither stream
        // is closed here.
        while (source.read(buffer) != -1) {
            buffer.flip();
            while (buffer.hasRemaining()) {
                target.write(buffer);
            }
            buffer.clear();
        }
    }

    public static void copyAssetFile(Context context, String asset, String destPath, byte[] buffer) throws IOException {
        File dest = new File(destPath);
        // destPath must name a parent directory; it is created first so that FileOutputStream can
        // open the file.
        dest.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(dest)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static void copyAssetZip(Context context, String asset, String destPath, byte[] buffer) throws IOException {
        copyAssetFile(context, asset, destPath, buffer);
    }

    /**
     * Model files already in place are kept.
     */
    public static void copyModelFileToSDCard(Context context) {
        String modelPath = context.getFilesDir().getAbsolutePath() + "/.bundles/";
        byte[] buffer = new byte[4096];
        for (String model : MODEL_FILES) {
            if (new File(modelPath + model).exists()) {
                continue;
            }
            try {
                copyAssetFile(context, model, modelPath + model, buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
