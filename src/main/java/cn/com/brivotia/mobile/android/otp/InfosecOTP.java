package cn.com.brivotia.mobile.android.otp;

import androidx.annotation.Keep;

/**
 * OTP seed store and SM3 OTP (GM/T 0021), in the native library that IMSSdk loads.
 */
@Keep
public class InfosecOTP {

    /**
     * OTP of the seed stored under alias, opened with pin; mode "GUOMI" is SM3.
     */
    public String getOTP(String alias, String pin, String mode, long time, String challenge, int digits, int period) {
        return getOTPNative(alias, pin, mode, time, challenge, digits, period);
    }

    @Keep
    public native String getOTPNative(String alias, String pin, String mode, long time, String challenge, int digits, int period);

    /**
     * Stores a seed that was SM2-encrypted to getPubKey(alias), protected by the PIN.
     */
    public boolean writeSeed(String alias, String seed, String pin) {
        return writeSeedNative(alias, seed, pin);
    }

    @Keep
    private native boolean writeSeedNative(String alias, String seed, String pin);

    /**
     * Base64 SM2 public key of the store key of alias.
     */
    public String getPubKey(String alias) {
        return getPubKeyNative(alias);
    }

    @Keep
    private native String getPubKeyNative(String alias);

    @Keep
    public native boolean checkSeedNative(String alias);

    @Keep
    public native boolean changePINNative(String alias, String oldPin, String newPin);

    /**
     * 10000 when the PIN is right, the tries left when it is wrong, 0 when locked, below 0 on error.
     */
    @Keep
    public native int verifyPINNative(String alias, String pin);

    public boolean clearData(String alias) {
        return clearDataNative(alias);
    }

    @Keep
    private native boolean clearDataNative(String alias);
}
