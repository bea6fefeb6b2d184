/*
 * Keeps vault items as a JSON list in one of two encrypted preference files, a real vault and a
 * decoy vault, chosen through useFakeVault. All item and snapshot reads and writes go through
 * currentPrefs, while the duress PIN always uses the real file. Each change reads the whole list,
 * edits it in memory and writes it back with apply(), which is asynchronous. Replacing an item in
 * the real vault first stores its old version as a snapshot, newest first, with at most
 * MAX_SNAPSHOTS kept per id. Deleting an item in the real vault also drops its snapshots.
 */
package com.zalmefen.passguardpro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalmefen.passguardpro.model.VaultItem;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VaultManager {
    private static final String PREF_FILE_NAME = "secure_vault_prefs";
    private static final String FAKE_PREF_FILE_NAME = "fake_vault_prefs";
    private static final String KEY_VAULT_ITEMS = "vault_items";
    private static final String KEY_DURESS_PIN = "duress_pin";
    private static final String KEY_SNAPSHOTS = "vault_snapshots";
    /**
     * Per-id cap: an eleventh snapshot pushes out the oldest one.
     */
    private static final int MAX_SNAPSHOTS = 10;

    private SharedPreferences sharedPreferences;
    private SharedPreferences fakeSharedPreferences;
    /**
     * Holds items and snapshots for whichever vault is active; isUsingFakeVault compares against
     * this by reference.
     */
    private SharedPreferences currentPrefs;
    private Gson gson = new Gson();

    public VaultManager(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Keys use deterministic AES256_SIV so lookups by name still work, and values use
            // AES256_GCM.
            sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    PREF_FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            // Encrypted under the same master key as the real file, but stored in a separate file.
            fakeSharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    FAKE_PREF_FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            // A new instance always starts in the real vault.
            currentPrefs = sharedPreferences;
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            // Without the keystore nothing is stored: plain preference files would hold the vault
            // and the duress PIN unencrypted.
            throw new IllegalStateException("Secure vault storage unavailable", e);
        }
    }

    public void useFakeVault(boolean fake) {
        this.currentPrefs = fake ? fakeSharedPreferences : sharedPreferences;
    }

    public boolean isUsingFakeVault() {
        return currentPrefs == fakeSharedPreferences;
    }

    // Duress PIN Methods - Always use real prefs
    public void setDuressPin(String pin) {
        // Uses sharedPreferences directly, so the PIN is found even while the decoy vault is
        // active.
        sharedPreferences.edit().putString(KEY_DURESS_PIN, pin).apply();
    }

    public String getDuressPin() {
        // Returns null until a PIN has been set.
        return sharedPreferences.getString(KEY_DURESS_PIN, null);
    }

    // CRUD Methods
    public void saveItem(VaultItem item) {
        List<VaultItem> items = getItems();
        boolean found = false;
        for (int i = 0; i < items.size(); i++) {
            // Items match by id, and only the first match is replaced.
            if (items.get(i).getId().equals(item.getId())) {
                // Save previous version as snapshot before updating
                saveSnapshot(items.get(i));
                // The replacement keeps the old item's position in the list.
                items.set(i, item);
                found = true;
                break;
            }
        }
        if (!found) {
            items.add(item);
        }
        saveList(items);
    }

    private void saveSnapshot(VaultItem item) {
        // Edits in the decoy vault leave no history, so currentPrefs below is always the real
        // file.
        if (isUsingFakeVault()) return; // No snapshots for fake vault

        Map<String, List<VaultItem>> allSnapshots = getSnapshotsMap();
        List<VaultItem> itemSnapshots = allSnapshots.get(item.getId());
        if (itemSnapshots == null) {
            itemSnapshots = new ArrayList<>();
        }

        // Add current state to history
        itemSnapshots.add(0, item.copy());

        // Keep only last MAX_SNAPSHOTS
        if (itemSnapshots.size() > MAX_SNAPSHOTS) {
            // subList is only a view, so it is copied before serializing. For example, 11 entries
            // keep indices 0 to 9, and the oldest is dropped.
            itemSnapshots = new ArrayList<>(itemSnapshots.subList(0, MAX_SNAPSHOTS));
        }

        allSnapshots.put(item.getId(), itemSnapshots);
        saveSnapshotsMap(allSnapshots);
    }

    private Map<String, List<VaultItem>> getSnapshotsMap() {
        String json = currentPrefs.getString(KEY_SNAPSHOTS, null);
        if (json == null) return new HashMap<>();
        Type type = new TypeToken<HashMap<String, List<VaultItem>>>() {}.getType();
        return gson.fromJson(json, type);
    }

    private void saveSnapshotsMap(Map<String, List<VaultItem>> map) {
        String json = gson.toJson(map);
        currentPrefs.edit().putString(KEY_SNAPSHOTS, json).apply();
    }

    public List<VaultItem> getSnapshots(String itemId) {
        // An unknown id gets a fresh empty list, which is not stored.
        return getSnapshotsMap().getOrDefault(itemId, new ArrayList<>());
    }

    public List<VaultItem> getItems() {
        String json = currentPrefs.getString(KEY_VAULT_ITEMS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        Type type = new TypeToken<ArrayList<VaultItem>>() {}.getType();
        // Gson builds an ArrayList, so saveItem and deleteItem can modify the result in place.
        return gson.fromJson(json, type);
    }

    private void saveList(List<VaultItem> items) {
        String json = gson.toJson(items);
        // The whole list is rewritten on every save.
        currentPrefs.edit().putString(KEY_VAULT_ITEMS, json).apply();
    }

    public void deleteItem(String id) {
        List<VaultItem> items = getItems();
        // Removes every item with this id. If the id is absent, the unchanged list is still
        // written back.
        items.removeIf(item -> item.getId().equals(id));
        saveList(items);

        // Snapshots only exist in the real vault, so in the decoy vault only the item list
        // changes.
        if (!isUsingFakeVault()) {
            Map<String, List<VaultItem>> allSnapshots = getSnapshotsMap();
            if (allSnapshots.containsKey(id)) {
                allSnapshots.remove(id);
                saveSnapshotsMap(allSnapshots);
            }
        }
    }
}
