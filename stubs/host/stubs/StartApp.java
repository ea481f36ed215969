/*
 * Starts the app under Robolectric, as a device would from the launcher, with the stand-in
 * servers (FuturesServer and AccountServer on loopback): prints what the first screen shows and
 * saves a PNG of it to target/first-screen.png. Run: see README.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FuturesServer server = FuturesServer.start(Map.of(AccountServer.PATH, new AccountServer()));
        try {
            Activity activity = Robolectric.buildActivity(
                    Class.forName("com.cymevex.qhkh.view.MainActivity").asSubclass(Activity.class)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                    Dialog dialog = ((DialogFragment) fragment).getDialog();
                    screen = dialog.getWindow().getDecorView();
                }
            }
            System.out.println("First screen:");
            print(screen);

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
            screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, metrics.heightPixels, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.DKGRAY);
            canvas.translate((width - screen.getWidth()) / 2f, (metrics.heightPixels - screen.getHeight()) / 2f);
            screen.draw(canvas);
            try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/first-screen.png");
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
