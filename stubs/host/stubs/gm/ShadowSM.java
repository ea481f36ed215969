package stubs.gm;

import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.algorithm.SM3;
import cn.com.brivotia.mobile.android.algorithm.SM4;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native SM2/SM3/SM4 shells of the algorithm package (libcryptoGM), on
 * Bouncy Castle.
 */
public final class ShadowSM {

    private ShadowSM() {
    }

    @Implements(SM3.class)
    public static class ShadowSM3 {
        @Implementation
        protected byte[] digestNative(byte[] data) {
            return Gm.sm3(data);
        }
    }

    @Implements(SM4.class)
    public static class ShadowSM4 {
        @Implementation
        protected byte[] encodeNative(byte[] key, byte[] iv, byte[] input) throws Exception {
            return Gm.sm4Cbc(true, key, iv, input);
        }

        @Implementation
        protected byte[] decodeNative(byte[] key, byte[] iv, byte[] cipher) throws Exception {
            return Gm.sm4Cbc(false, key, iv, cipher);
        }
    }

    @Implements(SM2.class)
    public static class ShadowSM2 {
        @Implementation
        protected byte[] encodeNative(byte[] pubkey, byte[] data) throws Exception {
            return Gm.sm2Encrypt(pubkey, data);
        }
    }
}
