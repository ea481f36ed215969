package util;

import android.os.Environment;

import java.io.File;

/**
 * 照片文件路径工具
 */
public class FileUtils {

    /**
     * 照片根目录
     */
    public static String getBasePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/Beldavia";
    }

    /**
     * 建好文件所在目录
     */
    public static void preparePath(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    public static String getNameWithoutExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
