package cn.com.brivotia.mobile.android.sign;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.Jointer;

/**
 * PKCS#7 signatures and envelopes, in the native library that IMSSdk loads. Each call returns
 * Base64 text, or null on failure.
 */
@Keep
public class InfosecSign {

    /** Raw signature of data with the key of alias, opened with pin. */
    @Keep
    public native String signNative(byte[] data, String alias, String pin, String certBase64);

    @Keep
    public native String signHashNative(byte[] hash, String alias, String pin, String certBase64);

    /** Detached PKCS#7 of a raw signature made with the key of certBase64. */
    @Keep
    public native String makeDetachedSignNative(String certBase64, String rawSign, String tsa);

    @Keep
    public native String makeAttachedSignNative(byte[] data, String certBase64, String rawSign, String tsa);

    /** Non-empty when the detached signature verifies over data. */
    @Keep
    public native String detachedVerifyNative(byte[] data, String signedBase64);

    @Keep
    public native String attachedVerifyNative(String signedBase64);

    @Keep
    public native boolean rawVerifyNative(byte[] plain, String certBase64, String signBase64, String signAlgorithm);

    @Keep
    public native String makeSignAndEnvelopeNative(String certUserName, String userName, String password, String otherCert, byte[] content, String pubKeyLabel);

    @Keep
    public native String makeXTSignAndEnvelopeNative(String certUserName, String userName, String password, String otherCert, byte[] content, String pubKeyLabel, Jointer jointer);

    @Keep
    public native String makeEnvelopeNative(String alias, String otherCert, byte[] plain, boolean asn1);

    @Keep
    public native byte[] openEnvelopeNative(String envelope, String alias, String pin, boolean asn1);

    @Keep
    public native String externalMakeEnvelopeNative(String certBase64, String alias, byte[] data);

    @Keep
    public native byte[] externalOpenEnvelopeNative(String alias, String envelope, String pin, String otherCert);
}
