/*
 * Handles notification action broadcasts without opening the app. It checks the extras, takes the
 * inline reply text from RemoteInput, and then works on a background thread kept alive by goAsync.
 * There it posts the action to the server with the stored device token and key. Afterwards it
 * either cancels the notification or replaces it under the same tag with a short status note. It
 * relies on Push for credentials and channels and on PushService for tag handling and cancelling.
 */
package de.obtevo.tikwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Acts on notification buttons without opening the app:
 * reports the tap back to the server and clears/updates the notification.
 */
public class PushActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra("id");
        String tag = PushService.safeTag(intent.getStringExtra("tag"));
        String action = intent.getStringExtra("action");
        // Only these four actions pass; any other action, or a missing id, is dropped silently.
        if (id == null || action == null || !action.matches("accept|decline|reply|read")) return;

        // The inline reply arrives on the action's RemoteInput, not as an extra.
        String reply = null;
        boolean isReply = "reply".equals(action);
        if (isReply) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence t = results != null
                    ? results.getCharSequence(PushService.KEY_REPLY) : null;
            reply = t == null ? "" : t.toString().trim();
            // A missing or whitespace-only reply ends here without any server call.
            if (reply.isEmpty()) return;
            // Bounds the POST body to 1000 chars.
            if (reply.length() > 1000) reply = reply.substring(0, 1000);
        }
        // An effectively final copy for the lambda; it is null for non-reply actions, so send
        // leaves out "text".
        String text = reply;

        Context app = context.getApplicationContext();
        // goAsync keeps the broadcast open after onReceive returns, until finish in the thread;
        // without it the process could be stopped before the request completes.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                final boolean ok = send(app, id, action, text);
                if (isReply) {
                    // A reply always gets a status note, either echoing the sent text or asking
                    // the user to open the app.
                    confirm(app, tag, ok ? "\u2713 Gesendet: " + text
                            : "Senden fehlgeschlagen \u2013 \u00f6ffne TikWatch.");
                } else if (ok || "read".equals(action)) {
                    // "read" clears the notification even when the server call failed.
                    PushService.cancel(app, tag);
                } else {
                    // A failed accept/decline leaves a note instead of clearing the notification.
                    confirm(app, tag, "Das hat nicht geklappt \u2013 \u00f6ffne TikWatch.");
                }
            } finally {
                // The finally block ensures the pending broadcast is finished even if send or the
                // notification calls throw.
                pending.finish();
            }
        }, "tw-push-action").start();
    }

    /** Replaces the notification with a short status note. */
    private static void confirm(Context c, String tag, String text) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        Push.ensureChannel(c);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, Push.CHANNEL_QUIET).setTimeoutAfter(8_000L)
                : new Notification.Builder(c).setPriority(Notification.PRIORITY_LOW);
        b.setSmallIcon(R.drawable.ic_stat_tikwatch)
                .setColor(0xFFFE2C55)
                .setContentTitle("TikWatch").setContentText(text)
                .setAutoCancel(true);
        // The note is posted under the incoming tag with id 1, replacing a notification posted
        // with that tag and id; from Android 8 on, setTimeoutAfter removes it after 8 seconds.
        nm.notify(tag, 1, b.build());
    }

    private static boolean send(Context c, String id, String action, String text) {
        String key = Push.deviceKey(c);
        String token = Push.token(c);
        // Without a stored key and token no request is made, and the caller shows its failure
        // note.
        if (key.isEmpty() || token.isEmpty()) return false;
        HttpURLConnection con = null;
        try {
            JSONObject payload = new JSONObject().put("id", id).put("action", action);
            if (text != null) payload.put("text", text);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            con = (HttpURLConnection) new URL("https://push-backend.example/api/push/act").openConnection();
            con.setConnectTimeout(8_000);
            con.setReadTimeout(8_000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Origin", "https://push-backend.example");
            con.setRequestProperty("X-TW-Device", token);
            con.setRequestProperty("X-TW-Key", key);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body);
            }
            // Any 2xx counts as success; for example 204 / 100 = 2 gives true, and 302 gives 3 and
            // false.
            return con.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            // IO errors, timeouts and JSON errors all count as a failed send.
            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
