/*
 * Decodes an image file at a power-of-two sample size and scales it down to fit within width by
 * height, keeping its aspect ratio. It then re-encodes it as JPEG, lowering quality in steps of 10
 * from 90 until the result fits maxKb or quality 20 has been tried.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 图片压缩：缩放到不超过给定宽高，按大小上限(KB)降质量，返回JPEG的base64
 */
public class ImageCompressUtils {

    public static String compress(File file, int width, int height, int maxKb) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // Halves only while the halved size still covers the target on both sides, so the decoded
        // bitmap stays at least width by height. Example: 1600x1200 for 800x600 gives sample 2
        // (800x600), while 1599x1200 stays at 1.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // scale never exceeds 1, so small images are not enlarged. Example: 1024x768 into 800x600
        // gives min(0.78125, 0.78125), which yields 800x600.
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() / 1024 > maxKb && quality > 10);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
