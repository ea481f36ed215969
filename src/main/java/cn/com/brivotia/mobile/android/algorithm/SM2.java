/*
 * Exposes native SM2 key generation and encryption, splitting the generated key material and
 * Base64-encoding the ciphertext for callers.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Arrays;

public class SM2 {

    /**
     * Native output is private key then public key in one array: the first 32 bytes go to index 0
     * and the rest to index 1. An empty seed uses the unseeded generator; null or empty output
     * yields null.
     */
    public SparseArray<byte[]> genKeyPair(String seed) {
        byte[] result = TextUtils.isEmpty(seed)?genKeyPairNative():genKeyPairWithSeedNative(seed.getBytes());
        if(result == null || result.length<=0) return null;
        byte[] prvkey = Arrays.copyOf(result,32);
        byte[] pubkey = Arrays.copyOfRange(result,32,result.length);
        SparseArray<byte[]> sparseArray = new SparseArray<>(2);
        sparseArray.put(0,prvkey);
        sparseArray.put(1,pubkey);
        return sparseArray;
    }

    /**
     * @param isAsn1 是否到asn1编码
     */
    public String encodeBase64(byte[] pubkey, byte[] data, boolean isAsn1) {
        // Picks ASN.1-encoded or raw native ciphertext, then Base64 without line breaks.
        byte[] encode = isAsn1 ?ans1EncodeNative(pubkey, data) : encodeNative(pubkey, data);
        return android.util.Base64.encodeToString(encode, android.util.Base64.NO_WRAP);
    }

    private native byte[] genKeyPairWithSeedNative(byte[] seed);

    private native byte[] genKeyPairNative();

    private native byte[] encodeNative(byte[] pubkey, byte[] data);

    private native byte[] ans1EncodeNative(byte[] pubkey, byte[] data);

    public native byte[] decodeNative(byte[] prvkey, byte[] data);


}
