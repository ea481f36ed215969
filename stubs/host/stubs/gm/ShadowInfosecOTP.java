package stubs.gm;

import android.util.Base64;

import cn.com.brivotia.mobile.android.otp.InfosecOTP;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native OTP seed store of InfosecOTP (libInfosecSMT), on Bouncy Castle: an SM2
 * store key per alias, seeds sent SM2-encrypted to it and kept under a PIN, and the SM3 OTP
 * (GM/T 0021) of a stored seed.
 */
@Implements(InfosecOTP.class)
public class ShadowInfosecOTP {

    private static final Map<String, AsymmetricCipherKeyPair> storeKeys = new HashMap<>();
    private static final Map<String, byte[]> seeds = new HashMap<>();
    private static final Map<String, String> pins = new HashMap<>();

    @Resetter
    public static void reset() {
        storeKeys.clear();
        seeds.clear();
        pins.clear();
    }

    @Implementation
    protected String getPubKeyNative(String alias) {
        AsymmetricCipherKeyPair key = storeKeys.computeIfAbsent(alias, a -> Gm.sm2RawKeyPair());
        return Base64.encodeToString(Gm.rawPublic((ECPublicKeyParameters) key.getPublic()), Base64.NO_WRAP);
    }

    @Implementation
    protected boolean writeSeedNative(String alias, String seed, String pin) throws Exception {
        AsymmetricCipherKeyPair key = storeKeys.get(alias);
        if (key == null || seed == null) {
            return false;
        }
        seeds.put(alias, Gm.sm2Decrypt((ECPrivateKeyParameters) key.getPrivate(), Base64.decode(seed, Base64.DEFAULT)));
        pins.put(alias, pin);
        return true;
    }

    @Implementation
    protected String getOTPNative(String alias, String pin, String mode, long time, String challenge, int digits, int period) {
        byte[] seed = seeds.get(alias);
        if (seed == null || !pin.equals(pins.get(alias)) || !"GUOMI".equals(mode)) {
            return null;
        }
        return Gm.otp(seed, time / period, digits);
    }

    @Implementation
    protected boolean checkSeedNative(String alias) {
        return seeds.containsKey(alias);
    }
}
