/*
 * Derives a key from a password string through a native routine and hands it to the callback
 * Base64-encoded on one line, with no wrapping. An empty password or a key length of zero yields
 * IE1013 instead. The callback runs synchronously on the calling thread.
 */
package cn.com.brivotia.mobile.android;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.result.Result;

@Keep
public class InfosecUtils {
    @Keep
    public static native byte[] deriveKeyFromPlainNative(byte[] parseKey, int keybits);

    /**
     * 从口令字符串派生密钥
     *
     * @param parseKey    密码字符串
     * @param keybits     密钥长度
     * @param resultListener  结果回调
     */
    @Keep
    public static void deriveKeyFromPlain(String parseKey, int keybits, Result.ResultListener resultListener) {
        if (TextUtils.isEmpty(parseKey) || 0 == keybits) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        final byte[] keyBytes = deriveKeyFromPlainNative(parseKey.getBytes(), keybits);
        String base64enc = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        resultListener.handleResult(new Result("000000", base64enc));
    }
}
