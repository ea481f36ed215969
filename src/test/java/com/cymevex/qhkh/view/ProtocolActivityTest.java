/*
 * Opens ProtocolActivity with title and URL extras, then checks that the title view shows the
 * title, that the WebView loaded that URL last, and that the close button finishes the activity.
 */
package com.cymevex.qhkh.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.cymevex.qhkh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolActivityTest {

    @Test
    public void showsTheGivenTitleAndPage_andCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtocolActivity.class)
                .putExtra(ProtocolActivity.PROTOCOL_TITLE, "隐私政策")
                .putExtra(ProtocolActivity.PROTOCOL_URL, ProtocolActivity.PRIVACY_POLICY_URL);
        ProtocolActivity activity = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();

        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.tv_user_protocol)).getText().toString());
        WebView webView = activity.findViewById(R.id.wv_user_protocol);
        // The WebView shadow records the last URL given to loadUrl, so no page is fetched.
        assertEquals(ProtocolActivity.PRIVACY_POLICY_URL, shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.iv_protocol_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
