/*
 * Manages OTP seeds for a user and builds the seed-request and status-query parameters.
 * seedRequestParams makes a key pair, keeps the private half under "OTP_SEED_PROTECT_KEY" and
 * sends the public half; applySeed later uses that stored key to decrypt each returned seed. Each
 * decrypted seed is re-encrypted for a storage slot and written with the PIN. The main seed goes
 * to the bare username slot, and extra seeds go to "username_seedId" slots whose ids are recorded
 * in the "SEED_IDS" preference set. changePin and clearSeed walk that set so that every slot is
 * covered, while getOtp, hasSeed and verifyPin act only on the bare username slot.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.DeviceUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMSTokenAction extends IMSAction {
    /**
     * A single OTP helper is shared by all methods, so every slot is read and written through it.
     */
    private InfosecOTP otp = new InfosecOTP();

    public IMSTokenAction(Context context) {
        super(context);
    }

    /**
     * A seed is skipped when its seed text or id is empty, for example when the response has no
     * "seedId".
     */
    private void storeSeed(String username, String PIN, String newSeed, String seedId) {
        if (!TextUtils.isEmpty(newSeed) && !TextUtils.isEmpty(seedId)) {
            byte[] sm2PrivKey = getValue("OTP_SEED_PROTECT_KEY");
            SM2 sm2 = new SM2();
            // The seed arrives encrypted to the key pair from seedRequestParams, and it is
            // re-encrypted with the slot's own OTP public key before it is written.
            byte[] decodedSM4Key = sm2.decodeNative(sm2PrivKey, Base64.decode(newSeed, Base64.NO_WRAP));
            String otpPubKey = otp.getPubKey(username.concat("_").concat(seedId));
            byte[] otpPubKeyByte = Base64.decode(otpPubKey, Base64.NO_WRAP);
            String pcSeed = sm2.encodeBase64(otpPubKeyByte, decodedSM4Key, false);
            otp.writeSeed(username.concat("_").concat(seedId), pcSeed, PIN);
            Set<String> seedIds = getNamedPreferences(username).getStringSet("SEED_IDS", null);
            // Android's rule is that a set returned by getStringSet must not be changed in place,
            // so the ids are copied into a new set, the new id is added, and the copy is saved.
            Set<String> updatedIds = new HashSet<>();
            if (null != seedIds && seedIds.size() > 0) {
                updatedIds.addAll(seedIds);
            }
            updatedIds.add(seedId);
            getNamedPreferences(username).edit().putStringSet("SEED_IDS", updatedIds).apply();
        }
    }

    public Result applySeed(String username, String PIN, JSONObject resp) {
        try {
            Result parseResult = parseResult(resp);
            if (TextUtils.equals("000000", parseResult.getResultID())) {
                // A missing "seed" throws JSONException and returns IE1008, but a missing "seedId"
                // only yields "" and skips the id slot.
                String newSeed = resp.getString("seed");
                String seedId = resp.optString("seedId");
                storeSeed(username, PIN, newSeed, seedId);
                JSONArray pcseedArray = resp.optJSONArray("pcseeds");
                if (null != pcseedArray && pcseedArray.length() > 0) {
                    for (int i = 0; i < pcseedArray.length(); i++) {
                        JSONObject pcseed = pcseedArray.getJSONObject(i);
                        storeSeed(username, PIN, pcseed.optString("seed"), pcseed.optString("seedId"));
                    }
                }
                // The main seed, not a pcseeds entry, is written to the bare username slot here.
                byte[] sm2PrivKey = getValue("OTP_SEED_PROTECT_KEY");
                SM2 sm2 = new SM2();
                byte[] decodedSM4Key = sm2.decodeNative(sm2PrivKey, Base64.decode(newSeed, Base64.NO_WRAP));
                String otpPubKey = otp.getPubKey(username);
                byte[] otpPubKeyByte = Base64.decode(otpPubKey, Base64.NO_WRAP);
                String pcSeed = sm2.encodeBase64(otpPubKeyByte, decodedSM4Key, false);
                boolean written = otp.writeSeed(username, pcSeed, PIN);
                // The server's own result code is returned when the main-slot write succeeds, and
                // IE1004 is returned when it fails.
                parseResult = new Result(written ? resp.getString("resultcode") : "IE1004");
            }
            return parseResult;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:JSON异常", e);
            return new Result("IE1008", resp.toString());
        }
    }

    public String getOtp(String username, String PIN, String otpMode, long time, String challenge, int digits, int period) {
        return otp.getOTPNative(username, PIN, otpMode, time, challenge, digits, period);
    }

    public String getOtpForUser(String username, String otpUser, String PIN, String otpMode, long time, String challenge, int digits, int period) {
        // The slot key joins the two names with "_", so "u1" and "s9" address "u1_s9", the same
        // form storeSeed writes.
        return otp.getOTPNative(username.concat("_").concat(otpUser), PIN, otpMode, time, challenge, digits, period);
    }

    public boolean checkSeed(String username, String otpUser) {
        return otp.checkSeedNative(username.concat("_").concat(otpUser));
    }

    /**
     * Only the main slot's outcome is returned; the outcomes for the seed-id slots are not
     * checked.
     */
    public boolean changePin(String username, String oldpin, String newpin) {
        boolean result = otp.changePINNative(username, oldpin, newpin);
        Set<String> seedIds = getSeedIds(username);
        if (null != seedIds && seedIds.size() > 0) {
            for (String seedId : seedIds) {
                otp.changePINNative(username.concat("_").concat(seedId), oldpin, newpin);
            }
        }
        return result;
    }

    public boolean changePinWithUser(String username, String usr, String oldpin, String newpin) {
        // Delegates to changePin, which changes the PIN for the main slot and every recorded
        // seed-id slot.
        return changePin(username, oldpin, newpin);
    }

    public Map<String, String> seedRequestParams(String username, String imsi) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(imsi)) {
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:参数不合法", new String[]{username});
            setResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> map = new HashMap<>();
        map.put("username", username);

        SM2 sm2 = new SM2();
        // Index 0 of the key pair is kept for decrypting seeds in storeSeed and applySeed, and
        // index 1 is sent as "sm2pubkey", so this must run before applySeed.
        SparseArray<byte[]> keypair = sm2.genKeyPair(username);
        putValue("OTP_SEED_PROTECT_KEY", keypair.get(0));

        String pubKey = Base64.encodeToString(keypair.get(1), Base64.NO_WRAP);
        map.put("sm2pubkey", pubKey);

        map.put("imei", DeviceUtil.getDeviceIdentifier(IMSSdk.mContext));
        return map;
    }

    public int verifyPin(String username, String pin) {
        return otp.verifyPINNative(username, pin);
    }

    public Result queryStatus(JSONObject resp) {
        try {
            Result result = parseResult(resp);
            if (TextUtils.equals("000000", result.getResultID())) {
                int netpassstate = resp.getInt("netpassstate");
                // Values 0 to 3 each replace the success result with their own code; any other
                // value keeps the parsed success result.
                switch (netpassstate) {
                    case 0:
                        result = new Result("IE1022");
                        break;
                    case 1:
                        result = new Result("IE1024");
                        break;
                    case 2:
                        result = new Result("IE1023");
                        break;
                    case 3:
                        result = new Result("IE1025");
                        break;
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
            return new Result("IE1008", resp.toString());
        }
    }

    public boolean hasSeed(String username) {
        return otp.checkSeedNative(username);
    }

    /**
     * Clears the main slot and each recorded seed-id slot, returns only the main slot's outcome,
     * and leaves the SEED_IDS preference as it is.
     */
    public boolean clearSeed(String username) {
        boolean result = otp.clearData(username);
        Set<String> seedIds = getSeedIds(username);
        if (null != seedIds && seedIds.size() > 0) {
            for (String seedId : seedIds) {
                otp.clearData(username.concat("_").concat(seedId));
            }
        }
        return result;
    }

    public Set<String> getSeedIds(String username) {
        // Returns null when no seed id has been recorded for this user.
        return getNamedPreferences(username).getStringSet("SEED_IDS", null);
    }

    public Map<String, String> statusParams(String username) {
        if (TextUtils.isEmpty(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:参数不合法", new String[]{username});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("imei", DeviceUtil.getDeviceIdentifier(IMSSdk.mContext));
        return map;
    }
}
