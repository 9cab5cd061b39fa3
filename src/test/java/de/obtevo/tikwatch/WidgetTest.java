/*
 * Robolectric tests for the app's two home-screen widget providers: each test places a widget
 * through the shadow AppWidgetManager, hands favorites to the page bridge, waits with loaded() and
 * then reads texts and visibilities from the widget's current view. The expected names, viewer
 * counts and live states come from the backend's streamer data, which the last test also edits in
 * memory to force a change. Every check after a setFavorites or refresh needs loaded() first,
 * because the widgets fetch on threads named tw-widget and redraw on the main looper afterwards.
 */
package de.obtevo.tikwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import backend.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends Base {

  /**
   * Seven handles, of which five come back live and four fit in the large widget's rows.
   */
  static final String ALL = "[\"alice\",\"bob.live\",\"carla_\",\"dave\",\"emil\",\"fynn\",\"gina\"]";

  /** The page's favorites are filtered, lowercased, capped at 30 and reload the widgets. */
  @Test public void favoritesFromPageAreCleanedAndReloadWidgets() throws Exception {
    int big = place(LiveWidget.class, R.layout.widget_live);
    // Case, padding, a number, a handle with a space and "!" and a one-letter name are mixed in;
    // only "alice" (from both "Alice" and " alice ") and "bob.live" survive, in first-seen order.
    bridge().setFavorites("[\"Alice\",\" alice \",\"BOB.live\",12345,\"no such!\",\"x\"]");
    loaded();
    assertEquals("[\"alice\",\"bob.live\"]", favorites());
    assertEquals("2 live", text(big, R.id.w_count));
    bridge().setFavorites("[]"); // removing all drops the old list
    loaded();
    assertEquals("", text(big, R.id.w_count));

    JSONArray many = new JSONArray();
    // Forty valid names, user0 to user39, so the cap of 30 must cut ten; no loaded() is needed
    // because only the stored list is read.
    for (int i = 0; i < 40; i++) many.put("user" + i);
    bridge().setFavorites(many.toString());
    assertEquals(30, new JSONArray(favorites()).length());
  }

  /** The large widget's rows, counts, avatars, time and its three empty texts. */
  @Test public void largeWidgetShowsLiveFavoritesByViewers() throws Exception {
    int big = place(LiveWidget.class, R.layout.widget_live);
    loaded();
    assertTrue(text(big, R.id.w_empty).startsWith("Öffne TikWatch und folge Streamern"));
    assertEquals("", text(big, R.id.w_count));

    synchronized (Backend.class) { // the backend answers once this is released
      bridge().setFavorites(ALL);
      refreshButton();
      // While the backend is held, the large widget must already show its loading state: this
      // text, an ellipsis on the refresh button and no time.
      assertEquals("Lädt …", text(big, R.id.w_empty));
      assertEquals("…", text(big, R.id.w_refresh));
      assertEquals("", text(big, R.id.w_time));
    }
    loaded();
    assertEquals("5 live", text(big, R.id.w_count));
    assertEquals("↻", text(big, R.id.w_refresh));
    // The time line is "Stand" plus hours and minutes, so only its shape is checked.
    assertTrue(text(big, R.id.w_time).matches("Stand \\d\\d:\\d\\d"));
    assertEquals(View.GONE, view(big, R.id.w_empty).getVisibility());
    // Rows are ordered by viewers, highest first, with German abbreviations: 2,5 Mio. before 15
    // Tsd. before 1,2 Tsd. before 50; the fifth live favorite gets no row.
    String[][] rows = {{"Fynn", "2,5 Mio."}, {"Bob", "15 Tsd."}, {"Alice", "1,2 Tsd."}, {"Gina", "50"}};
    int[] names = {R.id.w_name1, R.id.w_name2, R.id.w_name3, R.id.w_name4};
    int[] viewers = {R.id.w_viewers1, R.id.w_viewers2, R.id.w_viewers3, R.id.w_viewers4};
    for (int i = 0; i < 4; i++) {
      assertEquals(rows[i][0], text(big, names[i]));
      assertEquals(rows[i][1], text(big, viewers[i]));
    }
    ImageView av = (ImageView) view(big, R.id.w_av1);
    // The backend draws every avatar at 64x64, so a width of 64 shows the fetched image reached
    // the first row.
    assertEquals(64, ((BitmapDrawable) av.getDrawable()).getBitmap().getWidth());

    bridge().setFavorites("[\"carla_\",\"alice\"]");
    loaded();
    assertEquals("Alice", text(big, R.id.w_name1));
    // carla_ is expected second after Alice, shown as @carla_ with the word live in place of a
    // viewer count.
    assertEquals("@carla_", text(big, R.id.w_name2));
    assertEquals("live", text(big, R.id.w_viewers2));
    // With two live favorites the third row is hidden.
    assertEquals(View.GONE, view(big, R.id.w_row3).getVisibility());

    bridge().setFavorites("[\"emil\",\"dave\"]");
    loaded();
    assertEquals("Gerade ist keiner deiner Favoriten live.", text(big, R.id.w_empty));
    assertEquals(View.GONE, view(big, R.id.w_row1).getVisibility());
  }

  /** The small widget's top favorite, count, badge and tap target in each state. */
  @Test public void smallWidgetShowsTopFavoriteAndTapTarget() throws Exception {
    int small = place(LiveWidgetSmall.class, R.layout.widget_small);
    loaded();
    // With no favorites the small widget shows the app name, a follow prompt, no badge, and a tap
    // opens the host's root page.
    assertEquals("TikWatch", text(small, R.id.ws_count));
    assertEquals("🔔 folgen", text(small, R.id.ws_sub));
    assertEquals(View.GONE, view(small, R.id.ws_badge).getVisibility());
    assertEquals("https://widget-host.example/", tap(small).getDataString());

    bridge().setFavorites("[\"emil\"]");
    loaded();
    // With one favorite that is not live, the count reads 0 live and a tap sends the refresh
    // broadcast instead of starting an activity.
    assertEquals("0 live", text(small, R.id.ws_count));
    assertEquals("Favoriten", text(small, R.id.ws_sub));
    view(small, R.id.ws_root).performClick(); // reloads instead of opening
    java.util.List<Intent> sent = shadowOf(app()).getBroadcastIntents();
    assertEquals(LiveWidget.ACTION_REFRESH, sent.get(sent.size() - 1).getAction());
    loaded(); // the tap's reload ends before the next one, or it may write the cache last

    bridge().setFavorites("[\"alice\",\"bob.live\",\"emil\"]");
    loaded();
    // Two of the three are live; Bob (15 Tsd.) beats Alice (1,2 Tsd.), so he is named and the tap
    // opens his handle.
    assertEquals("2", text(small, R.id.ws_badge));
    assertEquals("2 live", text(small, R.id.ws_count));
    assertEquals("Bob", text(small, R.id.ws_sub));
    assertEquals("https://widget-host.example/?u=bob.live", tap(small).getDataString());
  }

  /** The refresh button's broadcast reloads both sizes from the backend. */
  @Test public void refreshButtonReloadsBothSizes() throws Exception {
    int big = place(LiveWidget.class, R.layout.widget_live);
    int small = place(LiveWidgetSmall.class, R.layout.widget_small);
    bridge().setFavorites("[\"alice\",\"emil\"]");
    loaded();
    assertEquals("Alice", text(small, R.id.ws_sub));
    // 9000 viewers exceeds Alice's 1,2 Tsd., so after the refresh Emil must lead both the large
    // list and the small widget.
    Backend.data().getJSONArray("streamers").getJSONObject(4).put("live", true).put("viewers", 9000);
    refreshButton();
    loaded();
    assertEquals("Emil", text(big, R.id.w_name1));
    assertEquals("2 live", text(small, R.id.ws_count));
    assertEquals("Emil", text(small, R.id.ws_sub));
  }

  private static ShadowAppWidgetManager widgets() {
    return shadowOf(AppWidgetManager.getInstance(app()));
  }

  private static int place(Class<? extends android.appwidget.AppWidgetProvider> c, int layout) {
    return widgets().createWidget(c, layout);
  }

  private static View view(int widget, int id) {
    // getViewFor builds the view from the widget's latest update, so each call sees the current
    // state.
    return widgets().getViewFor(widget).findViewById(id);
  }

  private static String text(int widget, int id) {
    return ((TextView) view(widget, id)).getText().toString();
  }

  private static String favorites() {
    // Null when no favorites have ever been stored.
    return LiveWidget.prefs(app()).getString(LiveWidget.KEY_FAVS, null);
  }

  /** Sends what the refresh button sends, as the launcher would. */
  private static void refreshButton() throws Exception {
    // The PendingIntent is unwrapped and its intent broadcast directly; idling lets the widget
    // receivers run and start their fetches.
    app().sendBroadcast(shadowOf(LiveWidget.refreshIntent(app())).getSavedIntent());
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps the small widget and returns the activity it opens. */
  private static Intent tap(int widget) {
    view(widget, R.id.ws_root).performClick();
    // The next started activity is taken off the queue; it is null when the click started none.
    return shadowOf(app()).getNextStartedActivity();
  }

  /** Waits for the widgets' fetch threads and the redraw after them. */
  private static void loaded() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    // Each tw-widget thread is joined for at most ten seconds; one still running afterwards does
    // not fail here, only the assertions that follow.
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("tw-widget")) t.join(10_000);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
