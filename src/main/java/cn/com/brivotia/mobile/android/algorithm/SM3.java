/*
 * Hashes bytes by passing them straight to a native digest routine.
 */
package cn.com.brivotia.mobile.android.algorithm;

import androidx.annotation.Keep;

@Keep
public class SM3 {

    public byte[] digest(byte[] data) {
        return digestNative(data);
    }

    @Keep
    private native byte[] digestNative(byte[] data);
}
