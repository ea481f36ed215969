/*
 * Shows a titled web page whose title and address come from intent extras under PROTOCOL_TITLE and
 * PROTOCOL_URL, with a close icon that finishes the screen.
 */
package com.cymevex.qhkh.view;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cymevex.qhkh.R;

/**
 * 用户协议界面
 */
public class ProtocolActivity extends AppCompatActivity {

    public static final String PROTOCOL_TITLE = "protocol_title";
    public static final String PROTOCOL_URL = "protocol_url";

    /**
     * Ready-made pages that callers can pass under the PROTOCOL_URL extra.
     */
    public static final String USER_AGREEMENT_URL = "https://app.example:8700/page/openaccount_User_Agreement.html";
    public static final String PRIVACY_POLICY_URL = "https://app.example:8700/page/openaccount_Privacy_Policy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_protocol);

        findViewById(R.id.iv_protocol_close).setOnClickListener(v -> finish());

        String protocolTitle = getIntent().getStringExtra(PROTOCOL_TITLE);
        TextView tvUserProtocol = findViewById(R.id.tv_user_protocol);
        tvUserProtocol.setText(protocolTitle);

        String url = getIntent().getStringExtra(PROTOCOL_URL);
        WebView webView = findViewById(R.id.wv_user_protocol);
        // The address is loaded exactly as received from the intent.
        webView.loadUrl(url);
    }

}
