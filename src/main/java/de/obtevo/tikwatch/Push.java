/*
 * Fetches a push configuration JSON from the server, keeps its four Firebase fields in a private
 * preferences file, and starts the default FirebaseApp from those stored values. fetchConfig
 * stores the fields first and then calls init, so init can only succeed after at least one
 * successful fetch has filled the preferences. The same preferences also hold the device key and
 * token that PushActionReceiver.send reads as request headers. ensureChannel creates the three
 * notification channels whose ids are the constants below.
 */
package de.obtevo.tikwatch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Shared push infrastructure: the Firebase client is initialised lazily
 * from a config the server hands out. Also keeps the device token and key
 * and creates the notification channels.
 */
final class Push {

    static final String CHANNEL = "live";
    /**
     * The low-importance channel; PushActionReceiver.confirm posts its status notes here.
     */
    static final String CHANNEL_QUIET = "quiet";
    static final String CHANNEL_SOCIAL = "social";

    /**
     * One preferences file holds the Firebase fields, "devKey" and "token"; every accessor goes
     * through prefs so they all share it.
     */
    private static final String PREFS = "tw_push";
    private static final String CONFIG_URL = "https://push-backend.example/api/push/app-config";

    private Push() {
    }

    static SharedPreferences prefs(Context c) {
        // Going through the application context gives the same preferences file whichever
        // Activity, Service or receiver context is passed in.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Idempotent. Returns true once the default FirebaseApp exists. */
    static synchronized boolean init(Context c) {
        // Once any FirebaseApp exists this returns true without rereading preferences;
        // synchronized keeps two concurrent callers from both reaching initializeApp.
        if (!FirebaseApp.getApps(c).isEmpty()) return true;
        SharedPreferences p = prefs(c);
        String apiKey = p.getString("apiKey", null);
        String appId = p.getString("appId", null);
        String projectId = p.getString("projectId", null);
        String senderId = p.getString("senderId", null);
        // Any missing field, as before the first successful fetchConfig, means push cannot start
        // yet.
        if (apiKey == null || appId == null || projectId == null || senderId == null) return false;
        try {
            FirebaseApp.initializeApp(c.getApplicationContext(),
                    new FirebaseOptions.Builder()
                            .setApiKey(apiKey)
                            .setApplicationId(appId)
                            .setProjectId(projectId)
                            .setGcmSenderId(senderId)
                            .build());
            return true;
        } catch (RuntimeException e) {
            // A runtime failure while building the options or initialising is reported as false
            // instead of propagating to the caller.
            return false;
        }
    }

    /**
     * Downloads + caches the Firebase app config the server currently hands out.
     *
     * @return null on success, otherwise 'disabled' (push not configured /
     *         initialisation failed / server says off) or 'network'.
     */
    static String fetchConfig(Context c) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(CONFIG_URL).openConnection();
            con.setConnectTimeout(10_000);
            con.setReadTimeout(10_000);
            con.setRequestProperty("Accept", "application/json");
            // Any status other than 200, including other 2xx codes and redirects, is reported as
            // "network".
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return "network";
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try (InputStream is = con.getInputStream()) {
                byte[] buf = new byte[4096];
                // Reading stops at end of stream or once the buffer already holds 16384 bytes; a
                // 4096-byte chunk can still follow, so at most 20479 bytes are kept.
                for (int n; (n = is.read(buf)) > 0 && os.size() < 16384; ) os.write(buf, 0, n);
            }

            // A malformed or truncated body throws JSONException, which the catch below turns into
            // "network".
            JSONObject cfg = new JSONObject(new String(os.toByteArray(), StandardCharsets.UTF_8));
            JSONObject android = cfg.optJSONObject("android");
            // optBoolean yields false when "enabled" is absent, so the server must send it
            // explicitly as true.
            if (!cfg.optBoolean("enabled") || android == null) return "disabled";
            String apiKey = android.optString("apiKey");
            String appId = android.optString("appId");
            String projectId = android.optString("projectId");
            String senderId = android.optString("senderId");
            // optString returns "" for a missing key, so any absent field means "disabled" and
            // nothing is stored.
            if (apiKey.isEmpty() || appId.isEmpty() || projectId.isEmpty() || senderId.isEmpty()) return "disabled";

            SharedPreferences p = prefs(c);
            // Only appId and apiKey count as a change; a new projectId or senderId alone does not
            // set changed.
            boolean changed = !appId.equals(p.getString("appId", null))
                    || !apiKey.equals(p.getString("apiKey", null));
            // apply updates the in-memory values at once, so the init call below already sees the
            // new fields.
            p.edit()
                    .putString("apiKey", apiKey)
                    .putString("appId", appId)
                    .putString("projectId", projectId)
                    .putString("senderId", senderId)
                    .apply();

            // Firebase is already running: the changed values are only stored.
            if (changed && !FirebaseApp.getApps(c).isEmpty()) {
                return null;
            }
            // If Firebase is not running yet, init starts it from the fields just stored; if it is
            // running and nothing changed, init returns true at once.
            return init(c) ? null : "disabled";
        } catch (Exception e) {
            return "network";
        } finally {
            // Runs on every path, including the early returns above.
            if (con != null) con.disconnect();
        }
    }

    /** Creates the notification channels (idempotent). */
    static void ensureChannel(Context c) {
        // Channels exist only from API 26; older versions get a priority set on the builder
        // instead, as in PushActionReceiver.confirm.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Each channel is created only when absent, so an existing channel is left untouched.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Live-Benachrichtigungen", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Streamer gehen live, Matches, Riesen-Geschenke und Wächter-Warnungen");
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CHANNEL_SOCIAL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_SOCIAL, "Nachrichten & Freunde", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Direktnachrichten, Gruppen, Erwähnungen und Freundschaftsanfragen");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CHANNEL_QUIET) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_QUIET, "Lautlos (Ruhezeit)", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Nachrichten während deiner Ruhezeit – ohne Ton und Vibration");
            nm.createNotificationChannel(ch);
        }
    }

    static void saveDeviceKey(Context c, String key) {
        // Only accept what looks like a device key; anything else is stored as empty.
        if (key == null || !key.matches("[A-Za-z0-9_-]{20,100}")) key = "";
        prefs(c).edit().putString("devKey", key).apply();
    }

    static String deviceKey(Context c) {
        return prefs(c).getString("devKey", "");
    }

    static void saveToken(Context c, String token) {
        // The token is stored unchecked; with SharedPreferences a null value removes the entry, so
        // token() then returns "".
        prefs(c).edit().putString("token", token).apply();
    }

    static String token(Context c) {
        return prefs(c).getString("token", "");
    }
}
