/*
 * File helpers: the app's base storage path, a writer that decodes base64 into a file and returns
 * its file: URI or "" on failure, and a pass-through for certificate text.
 */
package com.wellebex.khylib.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 应用文件根目录
     */
    public static String getLocalPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getPath();
    }

    /**
     * base64解码后保存为 dir/fileName，返回文件uri，失败返回""
     */
    public static String saveBase64(String base64, String dir, String fileName) {
        File file = new File(dir, fileName);
        // The mkdirs result is ignored. If the folder cannot be made, opening the stream throws
        // and the method returns "".
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Base64.decode throws IllegalArgumentException on malformed input; the catch below
            // turns that into "" as well.
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * https信任证书：页面给出的已是base64编码
     */
    public static String getCertBase64(String base64HttpsCert) {
        return base64HttpsCert;
    }
}
