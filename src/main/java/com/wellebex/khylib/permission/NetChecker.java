/*
 * Reports a proxy only when the JVM property http.proxyHost is non-empty and http.proxyPort parses
 * to a number other than -1; the context is not read.
 */
package com.wellebex.khylib.permission;

import android.content.Context;
import android.text.TextUtils;

/**
 * 网络代理检测
 */
public class NetChecker {

    public static boolean isWifiProxy(Context context) {
        String proxyAddress = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        int proxyPort;
        try {
            // A missing port is treated as -1.
            proxyPort = Integer.parseInt(portStr != null ? portStr : "-1");
        } catch (NumberFormatException e) {
            // A malformed port counts as no proxy.
            proxyPort = -1;
        }
        return !TextUtils.isEmpty(proxyAddress) && proxyPort != -1;
    }
}
