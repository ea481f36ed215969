/*
 * Shows PrivacyPolicyDialog in a FragmentActivity and drives its buttons. Agreeing runs the agree
 * callback, removes the dialog and moves the stored style to STYLE_NONE. Disagreeing shows the
 * exit choice and leaves the style at 0. The first test also follows the second link in the policy
 * text to the ProtocolActivity that link starts.
 */
package com.cymevex.qhkh.supportlib.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cymevex.qhkh.R;
import com.cymevex.qhkh.view.ProtocolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyDialogTest {

    /**
     * Builds the dialog with the style stored now, then idles the main looper because the
     * transaction from show() runs later; requireView() works only after that.
     */
    private PrivacyPolicyDialog show(FragmentActivity activity) {
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(PrivacyPolicyDialog.Companion.getShowPrivacyPolicyDialogStyle());
        dialog.show(activity.getSupportFragmentManager(), "privacy");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void agree_storesTheConsent_andTheDialogIsNotShownAgain() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        assertEquals(0, PrivacyPolicyDialog.Companion.getShowPrivacyPolicyDialogStyle());
        PrivacyPolicyDialog dialog = show(activity);
        // A one-element array lets the lambda set a flag the test reads afterwards, since captured
        // locals must be effectively final.
        boolean[] agreed = new boolean[1];
        dialog.setOnAgreeClickListener(() -> {
            agreed[0] = true;
            return null;
        });

        TextView content = dialog.requireView().findViewById(R.id.privacy_policy_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The second of the two links opens the privacy policy page: ProtocolActivity with its
        // title and URL extras.
        links[1].onClick(content);
        Intent protocol = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProtocolActivity.class.getName(), protocol.getComponent().getClassName());
        assertEquals("隐私政策", protocol.getStringExtra(ProtocolActivity.PROTOCOL_TITLE));
        assertEquals(ProtocolActivity.PRIVACY_POLICY_URL, protocol.getStringExtra(ProtocolActivity.PROTOCOL_URL));

        dialog.requireView().findViewById(R.id.agree_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(agreed[0]);
        assertFalse(dialog.isAdded());
        assertEquals(PrivacyPolicyDialog.STYLE_NONE, PrivacyPolicyDialog.Companion.getShowPrivacyPolicyDialogStyle());
    }

    @Test
    public void disagree_showsTheExitChoice_andExitClosesTheApp() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        PrivacyPolicyDialog dialog = show(activity);
        View root = dialog.requireView();

        root.findViewById(R.id.disagree_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Disagreeing changes only the view model and the layout; the style stays at 0, so no
        // consent is recorded.
        assertTrue(dialog.mViewModel.getClickDisagree().getValue());
        assertEquals(View.GONE, root.findViewById(R.id.agree_btn).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.disagree_layout).getVisibility());
        assertEquals(0, PrivacyPolicyDialog.Companion.getShowPrivacyPolicyDialogStyle());

        root.findViewById(R.id.exit_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
