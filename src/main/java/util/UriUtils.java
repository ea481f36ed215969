package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * uri转文件路径
 */
public class UriUtils {

    /**
     * A file path for the picked picture: the file itself for file: URIs, the MediaStore DATA path
     * when it is readable, else a copy of the content stream in the cache, named .jpg when it holds a JPEG (API 29+ galleries and
     * document pickers give content: URIs without a readable path). "" when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // The DATA path is used only when the file can be read there. Otherwise the stream is
        // copied below.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            // no DATA column: read the stream below
        }
        // The name is based on milliseconds, and each call that succeeds leaves its copy in the
        // cache directory.
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return "";
            }
            byte[] buffer = new byte[8192];
            int n;
            boolean jpeg = false;
            // Only the first chunk is checked for the JPEG start bytes, and it needs at least 2
            // bytes.
            for (boolean first = true; (n = in.read(buffer)) > 0; first = false) {
                jpeg |= first && n > 1 && (buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xFF) == 0xD8;
                out.write(buffer, 0, n);
            }
            // a JPEG copy is named as one, for callers that judge a picture by its name
            File named = new File(copy.getPath() + ".jpg");
            // If the rename fails, the copy's own path is returned instead.
            return jpeg && copy.renameTo(named) ? named.getPath() : copy.getPath();
        } catch (Exception e) {
            // A failed copy removes the partial file and gives "".
            copy.delete();
            return "";
        }
    }
}
