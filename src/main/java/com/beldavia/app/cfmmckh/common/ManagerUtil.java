package com.beldavia.app.cfmmckh.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cymevex.qhkh.supportlib.util.Tools;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ManagerUtil {

    private static final String POLICY_PREFERENCES = "beldavia_private_policy";

    /**
     * Asks the account server for the web account-opening address of a broker. The answer's
     * fields (flag, url, ...) reach the callback as strings, on the request's own thread.
     */
    public static void getBeldaviaUrl(final String host, final String brokerId, final String clientIp, final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map;
                try {
                    String url = Uri.parse(host + "/kh/beldaviaUrl").buildUpon()
                            .appendQueryParameter("brokerId", brokerId)
                            .appendQueryParameter("clientIp", clientIp)
                            .build().toString();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        callback.fail("HTTP " + connection.getResponseCode());
                        return;
                    }
                    String body = read(connection.getInputStream());
                    map = body.trim().isEmpty() ? null : new HashMap<String, Object>(Tools.jsonToMap(new JSONObject(body)));
                } catch (Exception e) {
                    callback.fail(e.getMessage());
                    return;
                }
                callback.success(map);
            }
        }).start();
    }

    public static void savePrivatePolicy(Context context, String policyName, String html) {
        preferences(context).edit().putString(policyName, html).apply();
    }

    public static String getPrivatePolicy(Context context, String policyName) {
        return preferences(context).getString(policyName, "");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(POLICY_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
