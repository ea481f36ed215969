package com.cymevex.qhkh;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The shadow camera, whose shutter gives the JPEG the test holds up to it, with the pictures a
 * person would take and the surface events a screen would get.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    /**
     * Static, so it carries over between tests: set it before anything takes a picture.
     */
    public static byte[] picture;
    @RealObject public Camera real;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Only the JPEG callback is called, at once on the caller's thread. The shutter and raw
        // callbacks are never called.
        jpeg.onPictureTaken(picture, real);
    }

    /** A photo (a disc on a plain ground) in the given image format. */
    public static byte[] picture(String format, int width, int height) throws Exception {
        // With no alpha channel, the image can be written as JPEG as well as PNG. An unknown
        // format name finds no writer: ImageIO.write returns false and the bytes are empty.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(200, 180, 150));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        // The disc is centred at half size: for 640x480 it spans (160,120) to (480,360).
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    public static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Iterating over a copy lets a callback add or remove callbacks without disturbing the
        // loop.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    public static void surfaceDestroyed(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** FileProvider keeps its roots statically: drop those of an earlier test's files folders. */
    public static void forgetFileProviderRoots() throws Exception {
        // sCache is FileProvider's private static map. Once it is emptied, roots are read again
        // from the current test's context.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
