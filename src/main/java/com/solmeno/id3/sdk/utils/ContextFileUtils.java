/*
 * Keeps small private files in the app's files dir, chiefly a JSON map from device MAC to LAN
 * control access token. saveLanControlAccessToken rewrites the whole file from the map it is
 * given, and readLanControlAccessToken parses it back through JSONUtils into a HashMap of strings.
 * Neither method throws: failures are only logged, and a failed read looks the same as nothing
 * saved, since both return null.
 */
package com.solmeno.id3.sdk.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Small private files in the app's files dir.
 */
public class ContextFileUtils {

    private static final String LAN_CONTROL_ACCESS_TOKEN_FILE = "lan_access_token.json";

    public static boolean hasContextFile(Context context, String name) {
        // A directory of that name also counts, since exists() does not check the kind of entry.
        return new File(context.getFilesDir(), name).exists();
    }

    public static boolean deleteContextFile(Context context, String name) {
        // Returns false when no such file existed.
        return context.deleteFile(name);
    }

    /**
     * Stores the mac -> LAN access token map as JSON.
     */
    public static void saveLanControlAccessToken(Context context, Map<String, String> tokens) {
        // MODE_PRIVATE without append replaces the previous file, so callers must pass the full
        // map, not only the changed entries.
        try (FileOutputStream out = context.openFileOutput(LAN_CONTROL_ACCESS_TOKEN_FILE, Context.MODE_PRIVATE)) {
            out.write(JSONUtils.toJson(tokens).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.w("saveLanControlAccessToken failed: %s", e);
        }
    }

    /**
     * null when nothing was saved or the file cannot be read.
     */
    public static Map<String, String> readLanControlAccessToken(Context context) {
        // A missing file returns null without a log line.
        if (!hasContextFile(context, LAN_CONTROL_ACCESS_TOKEN_FILE)) {
            return null;
        }
        try (FileInputStream in = context.openFileInput(LAN_CONTROL_ACCESS_TOKEN_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // An empty file also gives null, as Gson returns null for empty input; malformed JSON
            // gives null through JSONUtils.
            return JSONUtils.fromJson(new String(out.toByteArray(), StandardCharsets.UTF_8),
                    new TypeToken<HashMap<String, String>>() {
                    }.getType());
        } catch (Exception e) {
            Logger.w("readLanControlAccessToken failed: %s", e);
            return null;
        }
    }
}
