/*
 * Holds license state in EncryptedSharedPreferences, whose master key uses AES-256-GCM. That state
 * is an activated flag, an expiry time, a last-used time and a trial-claimed flag, with all times
 * in epoch milliseconds. saveLicense writes the flag, the expiry and the last-used time together.
 * isExpired compares the current wall clock with the stored expiry. isClockTampered reports a
 * clock that reads earlier than the last recorded use, and otherwise records the current time. If
 * the encrypted store can't be created, plain private prefs under the same name are used instead.
 */
package com.zalmefen.passguardpro.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class LicenseManager {

    private static final String PREFS_NAME = "license_prefs";
    private static final String KEY_IS_ACTIVATED = "is_activated";
    private static final String KEY_EXPIRY_DATE = "expiry_date";
    private static final String KEY_LAST_USED_TIME = "last_used_time";
    private static final String KEY_TRIAL_CLAIMED = "trial_claimed";

    private SharedPreferences sharedPreferences;

    public LicenseManager(Context context) {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            sharedPreferences = EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // The fallback keeps sharedPreferences assigned, so the other methods still have a
            // store to read and write.
            e.printStackTrace();
            // Fall back to plain prefs
            sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    public boolean isActivated() {
        return sharedPreferences.getBoolean(KEY_IS_ACTIVATED, false);
    }

    /**
     * Returns 0 when no license has been saved.
     */
    public long getExpiryDate() {
        return sharedPreferences.getLong(KEY_EXPIRY_DATE, 0L);
    }

    /**
     * With no saved expiry (0), any current time is later, so this returns true. Example: for
     * expiry 1000, a now of 1001 gives true and a now of exactly 1000 gives false.
     */
    public boolean isExpired() {
        long expiry = getExpiryDate();
        long now = System.currentTimeMillis();
        return now > expiry;
    }

    /**
     * Example: with lastUsed 5000 and now 4000, this returns true and leaves 5000 stored, so it
     * keeps returning true until the clock passes 5000. With lastUsed 0 it never reports
     * tampering. Each call that passes moves last-used forward to now.
     */
    public boolean isClockTampered() {
        long lastUsed = sharedPreferences.getLong(KEY_LAST_USED_TIME, 0L);
        long now = System.currentTimeMillis();
        
        if (lastUsed > 0 && now < lastUsed) {
            return true;
        }
        
        // Update last used time
        sharedPreferences.edit().putLong(KEY_LAST_USED_TIME, now).apply();
        return false;
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Setting last-used to the save time resets the baseline that isClockTampered compares
     * against.
     */
    public void saveLicense(long expiryMillis) {
        sharedPreferences.edit()
                .putBoolean(KEY_IS_ACTIVATED, true)
                .putLong(KEY_EXPIRY_DATE, expiryMillis)
                .putLong(KEY_LAST_USED_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * Only the flag is cleared; the expiry and last-used values stay stored.
     */
    public void invalidateLicense() {
        sharedPreferences.edit()
                .putBoolean(KEY_IS_ACTIVATED, false)
                .apply();
    }

    public boolean isTrialClaimed() {
        return sharedPreferences.getBoolean(KEY_TRIAL_CLAIMED, false);
    }

    /**
     * The trial flag is separate from the license keys, so invalidateLicense does not reset it.
     */
    public void setTrialClaimed(boolean claimed) {
        sharedPreferences.edit()
                .putBoolean(KEY_TRIAL_CLAIMED, claimed)
                .apply();
    }
}
