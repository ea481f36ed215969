/*
 * Declares native SM4 routines: seeded key generation, key-only ECB encryption and decryption, and
 * key-plus-IV encode and decode.
 */
package cn.com.brivotia.mobile.android.algorithm;

import androidx.annotation.Keep;

@Keep
public class SM4 {

    @Keep
    public native byte[] genSecretKeyNative(byte[] seed);
    @Keep
    public native byte[] encryptECBNative(byte[] key, byte[] data);

    @Keep
    public native byte[] decryptECBNative(byte[] key, byte[] cipher);



    @Keep
    public native byte[] encodeNative(byte[] key, byte[] iv, byte[] input);

    @Keep
    public native byte[] decodeNative(byte[] key, byte[] iv, byte[] cipher);
}
