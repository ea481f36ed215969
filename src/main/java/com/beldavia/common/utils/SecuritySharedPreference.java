/*
 * Wraps an Android SharedPreferences store so that every key name and value passes through
 * EncryptUtil with the instance key on the way in, and is decrypted on the way out. The editor
 * from edit turns each typed put into a putString of encrypted text, so booleans and numbers are
 * stored as strings and the typed getters decrypt and parse them back. Each lookup encrypts the
 * requested name and matches it against the stored encrypted names. An entry is found only when
 * its name encrypts to the same text it did when written. Listener registration and commit/apply
 * go straight to the wrapped store.
 */
package com.beldavia.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SecuritySharedPreference implements SharedPreferences {

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private String key;

    public SecuritySharedPreference(Context context,String key, String sharedPreferenceName, int sharedPreferenceMode) {
        this.mContext = context;
        // A blank key is replaced by a built-in default, so all instances created with a blank key
        // share one cipher key.
        this.key = StringUitl.isBlank(key)?"12345":key;

        // With no file name the app's default preferences are used and sharedPreferenceMode is not
        // applied; otherwise the named file is opened with the given mode.
        if(TextUtils.isEmpty(sharedPreferenceName))
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        else
            mSharedPreferences = context.getSharedPreferences(sharedPreferenceName, sharedPreferenceMode);
    }

    private String decryptPreference(String value){
            return EncryptUtil.decrypt(value, key);
    }

    private String encryptPreference(String value){
            return EncryptUtil.encrypt(value, key);
    }

    @Override
    public boolean contains(String s) {
        // Stored names are encrypted text, so the plain name is encrypted before the check; the
        // plain name itself would not match.
        return mSharedPreferences.contains(encryptPreference(s));
    }

    @Override
    public Editor edit() {
            return new Editor() {
                // One underlying editor per edit call; every put below only stages a change on it,
                // and nothing reaches storage until apply or commit.
                private Editor edit = mSharedPreferences.edit();

                @Override
                public void apply() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        edit.apply();
                    } else {
                        commit();
                    }
                }

                @Override
                public Editor clear() {
                    edit.clear();
                    return this;
                }

                @Override
                public boolean commit() {
                    return edit.commit();
                }

                @Override
                public Editor putBoolean(String key, boolean value) {
                    // Example: putBoolean("on", true) stages encrypt("on") mapped to
                    // encrypt("true"); getBoolean later decrypts that back to "true" and parses
                    // it.
                    edit.putString(encryptPreference(key), encryptPreference(Boolean.toString(value)));
                    return this;
                }

                @Override
                public Editor putFloat(String key, float value) {
                    edit.putString(encryptPreference(key), encryptPreference(Float.toString(value)));
                    return this;
                }

                @Override
                public Editor putInt(String key, int value) {
                    edit.putString(encryptPreference(key), encryptPreference(Integer.toString(value)));
                    return this;
                }

                @Override
                public Editor putLong(String key, long value) {
                    edit.putString(encryptPreference(key), encryptPreference(Long.toString(value)));
                    return this;
                }

                @Override
                public Editor putString(String key, String value) {
                    edit.putString(encryptPreference(key), encryptPreference(value));
                    return this;
                }

                @SuppressLint("NewApi")
                @Override
                public Editor putStringSet(String key, Set<String> values) {
                    Set<String> encryptedValues = new HashSet<String>();
                    for (String value : values) {
                        encryptedValues.add(encryptPreference(value));
                    }
                    edit.putStringSet(encryptPreference(key), encryptedValues);
                    return this;
                }

                @Override
                public Editor remove(String key) {
                    edit.remove(encryptPreference(key));
                    return this;
                }

            };
    }


    @Override
    public Map<String, ?> getAll() {
        // Both names and values are stored encrypted, so both sides of each entry are decrypted.
        // Values go through toString first and entries with null values are skipped, so the
        // returned map holds only strings, never Boolean or number objects.
        Map<String, ?> encryptedMap = mSharedPreferences.getAll();
        Map<String, String> decryptedMap = new HashMap<String, String>(encryptedMap.size());
        for (Map.Entry<String, ?> entry : encryptedMap.entrySet()) {
            if(entry.getValue() == null)
                continue;
            decryptedMap.put(decryptPreference(entry.getKey()), decryptPreference(entry.getValue().toString()));
        }
        return decryptedMap;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // A missing entry returns the default. Boolean.parseBoolean gives false for any decrypted
        // text other than "true", ignoring case.
        String encryptedValue = mSharedPreferences.getString(encryptPreference(key), null);
        if(encryptedValue == null)
            return defaultValue;
        return Boolean.parseBoolean(decryptPreference(encryptedValue));
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        String encryptedValue = mSharedPreferences.getString(encryptPreference(key), null);
        if(encryptedValue == null)
            return defaultValue;
        return Float.parseFloat(decryptPreference(encryptedValue));
    }

    @Override
    public int getInt(String key, int defaultValue) {
        String encryptedValue = mSharedPreferences.getString(encryptPreference(key), null);
        if(encryptedValue == null)
            return defaultValue;
        // Example: putInt("count", 5) stored encrypt("5"); here it decrypts to "5" and parses to
        // 5. If the decrypted text is not a valid int, Integer.parseInt throws
        // NumberFormatException instead of returning the default.
        return Integer.parseInt(decryptPreference(encryptedValue));
    }

    @Override
    public long getLong(String key, long defaultValue) {
        String encryptedValue = mSharedPreferences.getString(encryptPreference(key), null);
        if(encryptedValue == null)
            return defaultValue;
        return Long.parseLong(decryptPreference(encryptedValue));
    }

    @Override
    public String getString(String key, String defaultValue) {
        String encryptedValue = mSharedPreferences.getString(encryptPreference(key), null);
        return encryptedValue != null ? decryptPreference(encryptedValue) : defaultValue;
    }

    @SuppressLint("NewApi")
    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        // A null default separates a missing entry from an empty one; an empty stored set yields a
        // new empty set, not defaultValues.
        Set<String> encryptedSet = mSharedPreferences.getStringSet(encryptPreference(key), null);
        if(encryptedSet == null)
            return defaultValues;

        Set<String> decryptedSet = new HashSet<String>();
        for (String encryptedValue : encryptedSet) {
            decryptedSet.add(decryptPreference(encryptedValue));
        }
        return decryptedSet;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // The listener is registered on the wrapped store, so it receives the encrypted key names,
        // not the plain ones the caller used.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }


    }
