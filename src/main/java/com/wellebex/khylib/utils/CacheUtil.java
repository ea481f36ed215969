/*
 * Clears WebView storage. It deletes two WebView database names, then recursively removes the
 * WebView folders under the given cache directory and the app_webview folder under the app's data
 * directory (the parent of getFilesDir).
 */
package com.wellebex.khylib.utils;

import android.content.Context;

import java.io.File;

/**
 * WebView缓存清理
 */
public class CacheUtil {

    /**
     * WebView缓存所在目录
     */
    public static File getAppCacheDir(Context context) {
        return context.getCacheDir();
    }

    public static void clearWebViewCache(Context context, File cacheDir) {
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
        deleteFile(new File(cacheDir, "WebView"));
        deleteFile(new File(cacheDir, "org.chromium.android_webview"));
        deleteFile(new File(context.getFilesDir().getParentFile(), "app_webview"));
    }

    private static void deleteFile(File file) {
        // Children are deleted first because File.delete fails on a directory that is not empty.
        // Failures are ignored, and a path that does not exist is skipped.
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
