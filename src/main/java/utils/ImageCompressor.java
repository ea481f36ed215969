/*
 * Shrinks an image file by power-of-two subsampling until its longer side is at most 1280 pixels,
 * then writes it to dest as a JPEG at quality 80. Success is reported as a boolean.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片压缩：长边缩到1280像素以内，JPEG质量80写入目标文件
 */
public class ImageCompressor {

    private static final int MAX_SIDE = 1280;

    public static boolean compress(String srcPath, File dest) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        // A bounds-only decode leaves sizes that are not positive for unreadable or non-image
        // files, so those return false before any pixel memory is used.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        int sample = 1;
        // Example: 4000x3000 gives 4000 and then 2000, both above 1280, and then 1000. Sample 4
        // therefore decodes to about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(dest)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Recycling happens after the stream is closed, whether compress succeeded, failed or
            // threw.
            bitmap.recycle();
        }
    }
}
