/*
 * Stores a reading position as a JSON string under a caller-given key. The map form serializes the
 * map through JSONObject and delegates, so both forms write to the same preferences file.
 */
package com.talnerio.cordovatts;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the reader's last position in the app's SharedPreferences, so it survives a restart.
 */
public class Utils {

    public static final String PREFS_NAME = "lastread";

    public static void setLastRead(String key, Map<String, Object> data) {
        setLastReadV2(key, new JSONObject(data).toString());
    }

    public static void setLastReadV2(String key, String json) {
        // Needs Constants.context to be set first.
        SharedPreferences prefs = Constants.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(key, json).apply();
    }
}
