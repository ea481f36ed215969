package util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 照片文件路径工具
 */
public class FileUtils {

    private static Context appContext;

    /** PhotoManager gives the app here, so photos go to its own external files folder. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * 照片根目录: the app's external files folder (writable without storage permission, and
     * shared by FileProvider's external-files-path) or, before init, shared storage.
     */
    public static String getBasePath() {
        // getExternalFilesDir gives null when external storage is unavailable, and that case also
        // falls back to shared storage.
        File dir = appContext == null ? null : appContext.getExternalFilesDir(null);
        if (dir == null) {
            return Environment.getExternalStorageDirectory().getPath() + "/Beldavia";
        }
        return dir.getPath() + "/Beldavia";
    }

    /**
     * 建好文件所在目录
     */
    public static void preparePath(String path) {
        // A bare file name has no parent, so nothing is created.
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    public static String getNameWithoutExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.b.jpg" gives "a.b", and ".nomedia" gives "".
        return dot < 0 ? name : name.substring(0, dot);
    }
}
