/*
 * Two home-screen widgets, a large one here and a small one in LiveWidgetSmall, show which
 * favorite streamers are live. Both draw from one SharedPreferences store that holds the favorite
 * handles, the last JSON response and its fetch time. Each update first draws from that cache and
 * then starts loadAsync, which on a background thread calls fetch to read the favorites, query the
 * server, store the body and reload the avatar bitmaps. After that, renderAll redraws every placed
 * instance of both sizes. Avatars live only in a static in-memory map guarded by its own lock.
 */
package de.obtevo.tikwatch;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveWidget extends AppWidgetProvider {

    /** Gemeinsame Prefs für die große und die kleine Kachel. */
    static final String PREFS = "tw_widget";
    /**
     * KEY_CACHE holds the raw JSON body, KEY_FAVS holds a JSON array of handles, and KEY_AT holds
     * the fetch time in epoch milliseconds, with 0 meaning the list has never been fetched.
     */
    static final String KEY_CACHE = "cache";
    static final String KEY_FAVS = "favorites";
    static final String KEY_AT = "fetched_at";

    /** Wird vom Neu-laden-Knopf gesendet (siehe refreshIntent). */
    static final String ACTION_REFRESH = "de.obtevo.tikwatch.WIDGET_REFRESH";

    /**
     * This must match the length of ROW_IDS, NAME_IDS, VIEW_IDS and AVATAR_IDS, because render
     * indexes all four with the same counter.
     */
    static final int MAX_ROWS = 4;

    /**
     * Lowercase letters, digits, dot and underscore, 2 to 24 characters. Both favoritesFrom and
     * parse use this check.
     */
    private static final java.util.regex.Pattern HANDLE =
            java.util.regex.Pattern.compile("^[a-z0-9._]{2,24}$");

    /**
     * Profilbilder pro Handle. Liegen im RAM des App-Prozesses, nicht in den
     * Prefs — ein Bitmap serialisieren wir nicht.
     *
     * Überlebt den Prozess-Tod nicht.
     */
    private static final Map<String, android.graphics.Bitmap> AVATARS =
            new java.util.HashMap<>();

    /** Kantenlänge der Mini-Bilder in Pixeln; größere werden herunterskaliert. */
    private static final int AVATAR_PX = 96;

    private static final int[] AVATAR_IDS = {
            R.id.w_av1, R.id.w_av2, R.id.w_av3, R.id.w_av4};

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Erst aus dem Cache zeichnen, dann nachladen.
        renderAll(ctx);
        // goAsync keeps the broadcast alive past onUpdate's return until loadAsync calls finish on
        // it.
        loadAsync(ctx, goAsync());
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ACTION_REFRESH.equals(intent.getAction())) {
            // Sofort zeichnen, nicht warten: der Nutzer hat geklickt.
            prefs(ctx).edit().putBoolean("loading", true).apply();
            renderAll(ctx);
            loadAsync(ctx, goAsync());
            return;
        }
        super.onReceive(ctx, intent);
    }

    /**
     * Holt die Live-Liste samt Profilbildern in einem eigenen Thread und
     * zeichnet danach beide Kacheln neu. pr wird am Ende beendet, falls gesetzt.
     */
    static void loadAsync(Context ctx, final android.content.BroadcastReceiver.PendingResult pr) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                fetch(app);
                // The flag is reset even if fetch failed, because fetch swallows its own errors.
                prefs(app).edit().putBoolean("loading", false).apply();
                renderAll(app);
            } finally {
                // It sits in finally so that a pending broadcast is always released, even if
                // rendering throws.
                if (pr != null) pr.finish();
            }
        }, "tw-widget").start();
    }

    /** Beide Größen zusammen, damit ein Abruf beide erreicht. */
    static void renderAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] big = mgr.getAppWidgetIds(
                new ComponentName(ctx, LiveWidget.class));
        if (big != null && big.length > 0) render(ctx, mgr, big);
        int[] small = mgr.getAppWidgetIds(
                new ComponentName(ctx, LiveWidgetSmall.class));
        // Each size is drawn only if at least one instance of it is placed.
        if (small != null && small.length > 0) LiveWidgetSmall.render(ctx, mgr, small);
    }

    /** Stehen überhaupt Widgets auf dem Homescreen? Bestimmt, ob es sich
     *  lohnt, im Hintergrund abzurufen. */
    static boolean hasWidgets(Context ctx) {
        android.appwidget.AppWidgetManager mgr =
                android.appwidget.AppWidgetManager.getInstance(ctx);
        int[] big = mgr.getAppWidgetIds(new android.content.ComponentName(
                ctx, LiveWidget.class));
        int[] small = mgr.getAppWidgetIds(new android.content.ComponentName(
                ctx, LiveWidgetSmall.class));
        return (big != null && big.length > 0) || (small != null && small.length > 0);
    }

    /** Broadcast an diesen Provider, der die Liste neu lädt. */
    static android.app.PendingIntent refreshIntent(Context ctx) {
        // Request code 950 is used only here.
        return android.app.PendingIntent.getBroadcast(ctx, 950,
                new Intent(ctx, LiveWidget.class).setAction(ACTION_REFRESH),
                android.app.PendingIntent.FLAG_IMMUTABLE
                | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Speichert die Favoriten gefiltert und lädt sofort neu. */
    static void saveFavorites(Context ctx, String json) {
        // Durchs selbe Filter wie beim Lesen, damit nur gültige Handles in den Prefs landen.
        SharedPreferences p = prefs(ctx);
        java.util.List<String> list = favoritesFrom(json);
        // The array is rebuilt from the filtered list, so the prefs never hold more than 30 valid
        // lowercase handles.
        p.edit().putString(KEY_FAVS, new JSONArray(list).toString()).apply();
        // Erzwungen; ohne Widget lädt refresh trotzdem nichts.
        refresh(ctx, true);
    }

    /**
     * Lädt die Liste neu, wenn ein Widget da ist. Ohne force wird übersprungen,
     * solange der letzte Abruf weniger als eine Minute her ist.
     */
    static void refresh(Context ctx, boolean force) {
        if (!hasWidgets(ctx)) return;
        // For example, if the last fetch was 30 seconds ago and force is false, the reload is
        // skipped. A value of 0 in KEY_AT never causes a skip.
        if (!force && System.currentTimeMillis()
                - prefs(ctx).getLong(KEY_AT, 0) < 60_000) return;
        loadAsync(ctx, null);
    }

    /** Teilt sich den Cache zwischen beiden Größen. */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Säubert eine Favoritenliste aus dem Frontend: nur gültige Handles,
     * kleingeschrieben, ohne Doppelte, höchstens 30.
     */
    static java.util.List<String> favoritesFrom(String json) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            // Null input counts as an empty array, and any parse error leaves whatever has been
            // collected so far.
            JSONArray arr = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < arr.length() && out.size() < 30; i++) {
                Object raw = arr.opt(i);
                // Nur echte Zeichenketten. optString hätte eine Zahl einfach
                // zum Text gemacht ("12345") und durch die Prüfung gelassen.
                if (!(raw instanceof String)) continue;
                String s = ((String) raw).trim().toLowerCase(java.util.Locale.ROOT);
                // Duplicates are detected after lowercasing, so "Abc" and "abc" are stored once.
                if (HANDLE.matcher(s).matches() && !out.contains(s)) out.add(s);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Nur Streamer, die live und nicht als "adult" markiert sind und ein
     * gültiges Handle haben; absteigend nach Zuschauern sortiert.
     * Bei kaputtem JSON eine leere Liste.
     */
    static java.util.List<Row> parse(String json) {
        java.util.List<Row> out = new java.util.ArrayList<>();
        try {
            JSONArray items = new JSONObject(json).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                String id = o.optString("uniqueId", "");
                if (!o.optBoolean("live", false) || o.optBoolean("adult", false)) continue;
                // Das Handle landet in Links, daher nur gültige.
                if (!HANDLE.matcher(id).matches()) continue;
                // The isNull checks turn a JSON null into "" or 0 before optString and optLong
                // read the field.
                String nick = o.isNull("nickname") ? "" : o.optString("nickname", "");
                String avatar = o.isNull("avatar") ? "" : o.optString("avatar", "");
                // If there is no nickname, the row is labelled "@" followed by the handle.
                out.add(new Row(id,
                        nick.isEmpty() ? "@" + id : nick,
                        o.isNull("viewers") ? 0 : o.optLong("viewers", 0),
                        avatar));
            }
            // Die mit den meisten Zuschauern zuerst.
            out.sort((a, b) -> Long.compare(b.viewers, a.viewers));
        } catch (Exception e) {
            // Any malformed item throws, and the whole list is then treated as empty rather than
            // partial.
            return Collections.emptyList();
        }
        return out;
    }

    /** 1.234 → "1,2 Tsd.", 12.345 → "12 Tsd.", 1.500.000 → "1,5 Mio.". */
    static String compact(long n) {
        if (n >= 1_000_000) return String.format(java.util.Locale.GERMANY,
                "%.1f Mio.", n / 1_000_000d);
        // Integer division truncates, so 19,999 becomes "19 Tsd.". Just below this range, 9,999
        // goes to the next branch and becomes "10,0 Tsd.".
        if (n >= 10_000) return (n / 1000) + " Tsd.";
        if (n >= 1_000) return String.format(java.util.Locale.GERMANY,
                "%.1f Tsd.", n / 1000d);
        return String.valueOf(n);
    }

    /**
     * With favorites, both the cache and KEY_AT stay untouched unless the server answers 200, so a
     * failed fetch keeps the previous display and timestamp.
     */
    private static void fetch(Context ctx) {
        SharedPreferences p = prefs(ctx);
        java.util.List<String> pick = favoritesFrom(p.getString(KEY_FAVS, "[]"));
        // With no favorites there is no request and no avatar reload; the old list is dropped.
        if (pick.isEmpty()) {
            p.edit().remove(KEY_CACHE).apply();
            return;
        }
        java.net.HttpURLConnection c = null;
        try {
            // The handles are joined and URL-encoded as one value. For example, ["a.b","cd"]
            // becomes "a.b%2Ccd".
            String ids = java.net.URLEncoder.encode(String.join(",", pick), "UTF-8");
            c = (java.net.HttpURLConnection) new java.net.URL(
                    "https://widget-host.example/api/live-of?w=1&ids=" + ids).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) return;
            // Antwort auf etwa 256 KB begrenzt.
            try (java.io.InputStream in = c.getInputStream();
                 ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                // Reading stops once the buffer reaches 256 KiB. The last read can add up to one
                // more 8 KiB block.
                while ((n = in.read(buf)) > 0 && bo.size() < 256 * 1024)
                    bo.write(buf, 0, n);
                String body = bo.toString("UTF-8");
                p.edit().putString(KEY_CACHE, body)
                        .putLong(KEY_AT, System.currentTimeMillis()).apply();
                // Avatars are reloaded only after a successful response.
                loadAvatars(parse(body));
            }
        } catch (Exception ignored) {
            // Ohne Antwort bleibt die alte Anzeige stehen.
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Holt die Profilbilder der angezeigten Zeilen (die ersten MAX_ROWS) und
     * ersetzt damit den Cache.
     */
    private static void loadAvatars(java.util.List<Row> rows) {
        // A new map is built outside the lock while network loads run, and then swapped in as a
        // whole.
        java.util.Map<String, android.graphics.Bitmap> next = new java.util.HashMap<>();
        for (int i = 0; i < Math.min(MAX_ROWS, rows.size()); i++) {
            Row row = rows.get(i);
            // Was wir schon haben, nehmen wir wieder — spart den Abruf.
            android.graphics.Bitmap got;
            synchronized (AVATARS) { got = AVATARS.get(row.id); }
            if (got == null && row.avatar != null && !row.avatar.isEmpty()) {
                // The size hint is appended with "?" or "&". For example, "/a.jpg" becomes
                // "/a.jpg?w=96", and "/a.jpg?x=1" becomes "/a.jpg?x=1&w=96".
                String url = row.avatar + (row.avatar.contains("?") ? "&" : "?")
                        + "w=" + AVATAR_PX;
                android.graphics.Bitmap b = PushService.loadAvatar(url);
                // Klein halten, bevor es gespeichert wird.
                if (b != null && b.getWidth() > AVATAR_PX) {
                    b = android.graphics.Bitmap.createScaledBitmap(b, AVATAR_PX, AVATAR_PX, true);
                }
                got = b;
            }
            // Nur Zeilen mit Bild kommen in "next"; alle anderen Einträge fallen beim clear() weg.
            if (got != null) next.put(row.id, got);
        }
        synchronized (AVATARS) {
            // Bitmaps for handles that are no longer among the first MAX_ROWS rows are dropped
            // here.
            AVATARS.clear();
            AVATARS.putAll(next);
        }
    }

    static android.graphics.Bitmap avatarOf(String id) {
        synchronized (AVATARS) { return AVATARS.get(id); }
    }

    // ----- Zeichnen ----------------------------------------------------

    static android.app.PendingIntent open(Context ctx, int code, String url) {
        // Öffnet die URL in unserer App, nicht im Browser.
        Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url),
                ctx, MainActivity.class);
        // The MainActivity task is brought forward rather than stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                   | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each target gets its own request code (900, 901–904, 905, 960, 961), so the
        // PendingIntents do not overwrite one another's extras or data.
        return android.app.PendingIntent.getActivity(ctx, code, i,
                android.app.PendingIntent.FLAG_IMMUTABLE
                | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void render(Context ctx, AppWidgetManager mgr, int[] ids) {
        SharedPreferences p = prefs(ctx);
        // The favorites are read only to choose the empty-state text.
        boolean noFavs = favoritesFrom(p.getString(KEY_FAVS, "[]")).isEmpty();
        java.util.List<Row> rows = parse(p.getString(KEY_CACHE, "{\"items\":[]}"));
        long at = p.getLong(KEY_AT, 0);

        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_live);

        // Kopfzeile öffnet TikWatch, Pfeil lädt neu.
        v.setOnClickPendingIntent(R.id.w_header, open(ctx, 900, "https://widget-host.example/"));
        v.setOnClickPendingIntent(R.id.w_refresh, refreshIntent(ctx));
        v.setTextViewText(R.id.w_refresh, p.getBoolean("loading", false) ? "…" : "↻");
        v.setTextViewText(R.id.w_count, rows.isEmpty() ? ""
                : rows.size() + " live");

        // There are always exactly MAX_ROWS slots. Each slot is either filled or hidden.
        for (int i = 0; i < MAX_ROWS; i++) {
            if (i >= rows.size()) {
                // Frei bleibende Zeilen verschwinden, statt Leerraum zu lassen.
                v.setViewVisibility(ROW_IDS[i], View.GONE);
                continue;
            }
            Row r = rows.get(i);
            v.setViewVisibility(ROW_IDS[i], View.VISIBLE);
            v.setTextViewText(NAME_IDS[i], r.name);
            android.graphics.Bitmap av = avatarOf(r.id);
            if (av != null) v.setImageViewBitmap(AVATAR_IDS[i], av);
            else v.setImageViewResource(AVATAR_IDS[i], R.drawable.widget_avatar_ph);
            // A stream with 0 viewers shows "live" instead of "0".
            v.setTextViewText(VIEW_IDS[i], r.viewers > 0 ? compact(r.viewers) : "live");
            // Tipp auf die Zeile öffnet DIESEN Stream, nicht die Hauptseite.
            v.setOnClickPendingIntent(ROW_IDS[i],
                    open(ctx, 901 + i, "https://widget-host.example/?u=" + android.net.Uri.encode(r.id)));
        }

        boolean empty = rows.isEmpty();
        v.setViewVisibility(R.id.w_empty, empty ? View.VISIBLE : View.GONE);
        // With no favorites, a follow hint is shown. If favorites exist but were never fetched (at
        // == 0), "Lädt …" is shown. Otherwise the text says none are live.
        v.setTextViewText(R.id.w_empty, noFavs
                ? "Öffne TikWatch und folge Streamern mit 🔔 – dann siehst du hier, wer live ist."
                : at == 0 ? "Lädt …" : "Gerade ist keiner deiner Favoriten live.");
        v.setOnClickPendingIntent(R.id.w_empty, open(ctx, 905, "https://widget-host.example/"));
        v.setTextViewText(R.id.w_time, at == 0 ? ""
                : "Stand " + java.text.DateFormat.getTimeInstance(
                        java.text.DateFormat.SHORT, java.util.Locale.GERMANY)
                        .format(new java.util.Date(at)));
        // A single RemoteViews update is applied to every large instance.
        mgr.updateAppWidget(ids, v);
    }

    /**
     * One live streamer, already filtered by parse: a valid handle, a non-empty display name, a
     * viewer count of 0 or more when absent, and a possibly empty avatar URL.
     */
    static final class Row {
        final String id;
        final String name;
        final long viewers;
        final String avatar;
        Row(String id, String name, long viewers, String avatar) {
            this.id = id; this.name = name; this.viewers = viewers; this.avatar = avatar;
        }
    }

    private static final int[] ROW_IDS = {
            R.id.w_row1, R.id.w_row2, R.id.w_row3, R.id.w_row4};
    private static final int[] NAME_IDS = {
            R.id.w_name1, R.id.w_name2, R.id.w_name3, R.id.w_name4};
    private static final int[] VIEW_IDS = {
            R.id.w_viewers1, R.id.w_viewers2, R.id.w_viewers3, R.id.w_viewers4};
}
