/*
 * A one-tile widget shows the favorite with the most viewers and how many favorites are live. It
 * reuses LiveWidget's cached response, favorites, avatars, parser and intents without fetching on
 * its own. onUpdate draws from the cache and then lets LiveWidget.loadAsync fetch, after which
 * LiveWidget.renderAll redraws this size as well. The tap target changes with the state: open the
 * top stream, reload, or open the app.
 */
package de.obtevo.tikwatch;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/** Kleine Kachel: Avatar des Streamers mit den meisten Zuschauern +
 *  Zahl. Ein Tipp öffnet diesen einen Stream; ohne Live-Favorit lädt ein
 *  Tipp neu, ohne Favoriten überhaupt öffnet er die App. */
public class LiveWidgetSmall extends AppWidgetProvider {

/**
 * goAsync keeps the broadcast alive until loadAsync finishes it on its thread.
 */
@Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        render(ctx, mgr, ids); // erst aus dem Cache zeichnen
        LiveWidget.loadAsync(ctx, goAsync()); // dann live nachladen + neu zeichnen
    }
    
    static void render(Context ctx, AppWidgetManager mgr, int[] ids) {
        // The parse is the same one the large widget uses, so both sizes agree on the order and
        // the count.
        java.util.List<LiveWidget.Row> rows = LiveWidget.parse(
                LiveWidget.prefs(ctx).getString(LiveWidget.KEY_CACHE, "{\"items\":[]}"));
        boolean noFavs = LiveWidget.favoritesFrom(
                LiveWidget.prefs(ctx).getString(LiveWidget.KEY_FAVS, "[]")).isEmpty();

        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_small);

        // An empty list can mean either no favorites or none live, and noFavs decides the text and
        // tap target shown.
        if (rows.isEmpty()) {
            v.setImageViewResource(R.id.ws_avatar, R.mipmap.ic_launcher);
            v.setViewVisibility(R.id.ws_badge, android.view.View.GONE);
            v.setTextViewText(R.id.ws_count, noFavs ? "TikWatch" : "0 live");
            v.setTextViewText(R.id.ws_sub, noFavs ? "🔔 folgen" : "Favoriten");
            v.setOnClickPendingIntent(R.id.ws_root,
                    noFavs ? LiveWidget.open(ctx, 960, "https://widget-host.example/")
                           : LiveWidget.refreshIntent(ctx)); // mit Favoriten: neu laden
        } else {
            // parse sorts by viewers in descending order, so index 0 is the most-watched stream.
            LiveWidget.Row top = rows.get(0); // meiste Zuschauer zuerst
            android.graphics.Bitmap av = LiveWidget.avatarOf(top.id);
            if (av != null) v.setImageViewBitmap(R.id.ws_avatar, av);
            else v.setImageViewResource(R.id.ws_avatar, R.mipmap.ic_launcher);
            v.setViewVisibility(R.id.ws_badge, android.view.View.VISIBLE);
            // The badge and the count text both show rows.size(), which is every live favorite,
            // not just the first MAX_ROWS.
            v.setTextViewText(R.id.ws_badge, String.valueOf(rows.size()));
            v.setTextViewText(R.id.ws_count, rows.size() + " live");
            v.setTextViewText(R.id.ws_sub, top.name);
            // Tipp → dieser eine Stream in der App
            v.setOnClickPendingIntent(R.id.ws_root,
                    LiveWidget.open(ctx, 961,
                            "https://widget-host.example/?u=" + android.net.Uri.encode(top.id)));
        }
        mgr.updateAppWidget(ids, v);
    }
}
