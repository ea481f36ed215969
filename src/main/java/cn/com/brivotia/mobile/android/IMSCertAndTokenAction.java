/*
 * Extends certificate enrolment with OTP token seeds from the same server responses. After a
 * normal or collaborative import, applySeed runs only when the parent step returned "000000", so a
 * failed import stores no seed. Both P10 request builders get the OTP module's SM2 public key
 * added under "sm2pubkey". Seed IDs for each user are kept in that user's named preferences under
 * "SEED_IDS".
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSCertAndTokenAction extends IMSCertAction {

    private InfosecOTP otp = new InfosecOTP();

    public IMSCertAndTokenAction(Context context){
        super(context);
    }

    /**
     * Writes any "seedId" seed under "<user>_<seedId>" and the old seed under
     * "<user>_<oldSeedId>", e.g. "alice_7", recording each ID in SEED_IDS. The main "seed" is
     * always written under the plain user name too, and that write alone decides the outcome: the
     * server's "resultcode" on success, IE1004 on failure. A missing "seed" gives IE1008.
     */
    private Result applySeed(String userName, String password, JSONObject resultJson, Result preResult) {
        try {
            Result result = preResult;
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            String seed = resultJson.getString("seed");

            String seedId = resultJson.optString("seedId");
            if (!TextUtils.isEmpty(seedId)) {
                otp.writeSeed(userName.concat("_").concat(seedId), seed, password);
                Set<String> seedids = getNamedPreferences(userName).getStringSet("SEED_IDS", null);
                // The set from getStringSet is copied into a new HashSet before adding, because
                // the instance returned by SharedPreferences must not be modified.
                Set<String> newseedids = new HashSet<>();
                if (seedids != null && seedids.size() > 0) {
                    newseedids.addAll(seedids);
                }
                newseedids.add(seedId);
                getNamedPreferences(userName).edit().putStringSet("SEED_IDS", newseedids).apply();
            }

            String oldseed = resultJson.optString("oldSeed");
            String oldseedId = resultJson.optString("oldSeedId");
            // The old seed is stored only when the response carries both the seed and its ID.
            if (!TextUtils.isEmpty(oldseed) && !TextUtils.isEmpty(oldseedId)) {
                otp.writeSeed(userName.concat("_").concat(oldseedId), oldseed, password);
                Set<String> seedids = getNamedPreferences(userName).getStringSet("SEED_IDS", null);
                Set<String> newseedids = new HashSet<>();
                if (seedids != null && seedids.size() > 0) {
                    newseedids.addAll(seedids);
                }
                newseedids.add(oldseedId);
                getNamedPreferences(userName).edit().putStringSet("SEED_IDS", newseedids).apply();
            }

            return new Result(otp.writeSeed(userName, seed, password) ? resultJson.getString("resultcode") : "IE1004");
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:JSON异常", e);
            return new Result("IE1008", resultJson.toString());
        }
    }

    private Map<String, String> addSm2PubKey(String userName, Map<String, String> preParameters) {
        // Adds to and returns the same map the parent built, not a copy.
        preParameters.put("sm2pubkey", otp.getPubKey(userName));
        return preParameters;
    }

    @Override
    public Result applyCert(String userName, String password, JSONObject resultJson) {
        // The password is passed to the parent as the PIN and reused to protect the stored seeds.
        Result preResult = super.applyCert(userName, password, resultJson);
        return applySeed(userName, password, resultJson, preResult);
    }

    @Override
    public Map<String, String> buildP10Request(String userName, String name, String idType, String idNo, String password) {
        Map<String, String> preParameters = super.buildP10Request(userName, name, idType, idNo, password);
        // Null means the parent has already stored an error with setResult; it is passed on
        // unchanged.
        if (preParameters == null) {
            return preParameters;
        }
        return addSm2PubKey(userName, preParameters);
    }

    @Override
    public Map<String, String> buildCollaborativeP10(String userName, String name, String idType, String idNo, String password, JSONObject resultJson) {
        Map<String, String> preParameters = super.buildCollaborativeP10(userName, name, idType, idNo, password, resultJson);
        if (preParameters == null) {
            return preParameters;
        }

        return addSm2PubKey(userName, preParameters);
    }

    @Override
    public Result importCollaborativeCert(String userName, String password, JSONObject resultJson) {
        Result preResult = super.importCollaborativeCert(userName, password, resultJson);
        return applySeed(userName, password, resultJson, preResult);
    }
}
