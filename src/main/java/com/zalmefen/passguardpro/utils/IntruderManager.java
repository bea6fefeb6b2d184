/*
 * Keeps a newest-first list of intruder log entries as one JSON string in private
 * SharedPreferences, turned to and from objects with Gson. Each change reads the whole list, edits
 * it in memory and writes it back in full. Deleting one entry or clearing all of them also deletes
 * the photo files those entries point to. getIntruderDir gives an "intruders" folder under the
 * app's internal files directory, creating it when absent.
 */
package com.zalmefen.passguardpro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalmefen.passguardpro.model.IntruderLog;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IntruderManager {
    private static final String PREF_NAME = "intruder_prefs";
    private static final String KEY_LOGS = "intruder_logs";
    
    private final SharedPreferences prefs;
    private final Gson gson;
    private final Context context;

    public IntruderManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    /**
     * The random UUID is the key deleteLog matches on, and the time is wall-clock epoch millis.
     * Inserting at index 0 keeps the newest entry first.
     */
    public void addLog(String photoPath, String details) {
        List<IntruderLog> logs = getLogs();
        String id = UUID.randomUUID().toString();
        IntruderLog log = new IntruderLog(id, System.currentTimeMillis(), photoPath, details);
        logs.add(0, log); // add to top
        saveLogs(logs);
    }

    /**
     * Each call parses a new list, so callers may change it without touching the stored copy.
     * Before any save, the key is absent and an empty list comes back.
     */
    public List<IntruderLog> getLogs() {
        String json = prefs.getString(KEY_LOGS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        Type type = new TypeToken<ArrayList<IntruderLog>>(){}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * apply() updates the in-memory prefs at once and writes to disk in the background, so a
     * getLogs right after already sees the new list.
     */
    private void saveLogs(List<IntruderLog> logs) {
        prefs.edit().putString(KEY_LOGS, gson.toJson(logs)).apply();
    }

    /**
     * Only the first entry with a matching id is removed. An unknown id leaves the prefs
     * untouched. The photo file is deleted before the entry is dropped, and the result of that
     * delete is not checked.
     */
    public void deleteLog(String id) {
        List<IntruderLog> logs = getLogs();
        IntruderLog toRemove = null;
        for (IntruderLog log : logs) {
            if (log.getId().equals(id)) {
                toRemove = log;
                break;
            }
        }
        if (toRemove != null) {
            if (toRemove.getPhotoPath() != null) {
                new File(toRemove.getPhotoPath()).delete();
            }
            logs.remove(toRemove);
            saveLogs(logs);
        }
    }

    public void clearAllLogs() {
        List<IntruderLog> logs = getLogs();
        for (IntruderLog log : logs) {
            if (log.getPhotoPath() != null) {
                new File(log.getPhotoPath()).delete();
            }
        }
        // Removing the key rather than storing an empty list makes the next getLogs take its
        // empty-list branch.
        prefs.edit().remove(KEY_LOGS).apply();
    }
    
    /**
     * Creates the folder and any missing parents, then returns the same path whether or not it
     * already existed.
     */
    public File getIntruderDir() {
        File dir = new File(context.getFilesDir(), "intruders");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
