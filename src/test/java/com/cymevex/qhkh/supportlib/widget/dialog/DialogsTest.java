/*
 * Builds CustomDialog and FuturesCommonDialog in a Robolectric activity, reads their text from the
 * window's decor view, clicks their buttons and checks that each click reaches its listener and
 * closes the dialog. The last case builds two dialogs from one FuturesCommonDialog.Builder to
 * check what a back press does and where the shared content view ends up.
 */
package com.cymevex.qhkh.supportlib.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cymevex.qhkh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Reads a TextView's text by id; the cast throws ClassCastException if the id belongs to
     * another kind of view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void customDialog_showsTitleMessageAndButtons_andCallsTheirListeners() {
        List<String> clicks = new ArrayList<>();
        CustomDialog dialog = new CustomDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("提交成功")
                .setPositiveButton("确定", (d, which) -> clicks.add("positive"))
                .setNegativeButton("取消", (d, which) -> clicks.add("negative"))
                .show();
        View root = dialog.getWindow().getDecorView();

        assertTrue(dialog.isShowing());
        assertEquals("提示", text(root, R.id.title));
        assertEquals("提交成功", text(root, R.id.message));
        // With only the positive and negative buttons set, btn_m stays hidden.
        assertEquals(View.GONE, root.findViewById(R.id.btn_m).getVisibility());

        // Clicking btn_p records only "positive" and closes the dialog; the negative listener
        // never runs.
        root.findViewById(R.id.btn_p).performClick();
        assertEquals(List.of("positive"), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void futuresCommonDialog_showsTitleContentAndButtons_andCallsTheirListeners() {
        List<String> clicks = new ArrayList<>();
        FuturesCommonDialog dialog = new FuturesCommonDialog.Builder(activity)
                .setTitle("开户提示")
                .setContent("当前不在开户时间")
                .setPositiveText("知道了")
                .setOnPositiveClick(d -> {
                    clicks.add("positive");
                    // The listener has to return a value, so the lambda returns null after
                    // recording the click.
                    return null;
                })
                .showNegativeBtn(false)
                .create();
        dialog.show();
        View root = dialog.getWindow().getDecorView();

        assertEquals("开户提示", text(root, R.id.title));
        assertEquals("当前不在开户时间", text(root, R.id.content));
        assertEquals("知道了", text(root, R.id.positiveBtn));
        // showNegativeBtn(false) hides both the negative button and the vertical divider.
        assertEquals(View.GONE, root.findViewById(R.id.negativeBtn).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.verticalDivider).getVisibility());

        root.findViewById(R.id.positiveBtn).performClick();
        assertEquals(List.of("positive"), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void futuresCommonDialog_staysOnBackByDefault_andItsContentViewShowsInEachDialog() {
        TextView custom = new TextView(activity);
        FuturesCommonDialog.Builder builder = new FuturesCommonDialog.Builder(activity).setContentView(custom);
        FuturesCommonDialog first = builder.create();
        first.show();
        // A freshly built dialog ignores the back press and stays showing.
        first.onBackPressed();
        assertTrue(first.isShowing());
        first.dismiss();

        FuturesCommonDialog second = builder.create();
        second.show();
        // A View can have only one parent, so this passes only if the shared TextView has left the
        // first dialog and now sits in the second dialog's nestedScrollView.
        assertTrue(custom.getParent() != null && second.findViewById(R.id.nestedScrollView) == custom.getParent());
    }
}
