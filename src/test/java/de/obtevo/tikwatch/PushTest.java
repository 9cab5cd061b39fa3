/*
 * Robolectric tests for push. They cover the page's setup call, which fetches the Firebase config
 * from the backend, the storing of token and device key, and how PushService turns data messages
 * into notifications with channels, chat histories and buttons. Messages are delivered by starting
 * the manifest's PushService with a MESSAGING_EVENT intent whose extras are the message fields.
 * Buttons are pressed by replaying their broadcast intents. Their results arrive later, so those
 * tests poll with await and then check what the backend recorded.
 */
package de.obtevo.tikwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import backend.Backend;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends Base {

  /** Delivers a data message to the manifest's PushService, as the host does. */
  static void push(String... kv) {
    // Arguments come in key and value pairs, each pair becoming one string extra.
    Intent in = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app(), PushService.class);
    for (int i = 0; i < kv.length; i += 2) in.putExtra(kv[i], kv[i + 1]);
    // startCommand hands the intent to the service as a delivery would, within this thread.
    Robolectric.buildService(PushService.class, in).create().startCommand(0, 1);
  }

  /**
   * Gives the app both credentials: the token through the NEW_TOKEN path, and the device key
   * stored directly.
   */
  static void credentials() {
    Robolectric.buildService(PushService.class,
        new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).setClass(app(), PushService.class)
            .putExtra("token", TOKEN)).create().startCommand(0, 1);
    Push.saveDeviceKey(app(), KEY);
  }

  /** The page's push setup fetches the config, stores its fields and starts Firebase. */
  @Test public void pushSetupStoresConfigAndStartsFirebase() throws Exception {
    MainActivity.Bridge page = bridge();
    // null means success; the four stored fields must then equal the backend's android config.
    assertNull(page.pushSetup());
    JSONObject android = Backend.data().getJSONObject("config").getJSONObject("android");
    assertEquals(android.getString("apiKey"), Push.prefs(app()).getString("apiKey", null));
    assertEquals(android.getString("appId"), Push.prefs(app()).getString("appId", null));
    assertEquals(android.getString("projectId"), Push.prefs(app()).getString("projectId", null));
    assertEquals(android.getString("senderId"), Push.prefs(app()).getString("senderId", null));
    assertEquals(1, FirebaseApp.getApps(app()).size());
    // Fetched again with Firebase running: still fine, no second app.
    assertNull(page.pushSetup());
    assertEquals(1, FirebaseApp.getApps(app()).size());
  }

  @Test public void pushSetupReportsDisabledConfigs() throws Exception {
    MainActivity.Bridge page = bridge();
    // An explicit enabled false and a config without senderId both count as disabled; nothing is
    // stored and Firebase stays unstarted.
    Backend.data().getJSONObject("config").put("enabled", false);
    assertEquals("disabled", page.pushSetup());
    Backend.data().getJSONObject("config").put("enabled", true)
        .getJSONObject("android").remove("senderId");
    assertEquals("disabled", page.pushSetup());
    assertNull(Push.prefs(app()).getString("apiKey", null));
    assertTrue(FirebaseApp.getApps(app()).isEmpty());
  }

  /** The FCM token and the page's device key are stored; a bad key is stored as "". */
  @Test public void tokenAndDeviceKeyAreStored() {
    credentials();
    MainActivity.Bridge page = bridge();
    assertEquals(TOKEN, page.pushToken());
    page.setDeviceKey(KEY);
    assertEquals(KEY, Push.deviceKey(app()));
    // A short key and a 20-character key ending in a slash are both stored as empty.
    page.setDeviceKey("kurz");
    assertEquals("", Push.deviceKey(app()));
    page.setDeviceKey("x".repeat(19) + "/");
    assertEquals("", Push.deviceKey(app()));
  }

  /** A plain push posts a notification on "live" that opens the tagged URL in the app. */
  @Test public void plainPushOpensTaggedUrl() {
    // The tag becomes the notification's tag and the url's path is resolved on the own host.
    push("title", "Anna ist live", "body", "Jetzt reinschauen", "tag", "live-anna", "url", "/live/anna#chat");
    Notification n = notifications().getNotification("live-anna", 1);
    assertEquals("live", n.getChannelId());
    assertEquals("Anna ist live", n.extras.getString(Notification.EXTRA_TITLE));
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // src=push is inserted before the fragment: /live/anna#chat becomes
    // BASE/live/anna?src=push#chat.
    assertEquals(PushService.BASE + "/live/anna?src=push#chat", open.getDataString());

    // Foreign URLs and bad tags stay on the own host and the default tag; no title, no notification.
    push("title", "X", "tag", "a b", "url", "https://evil.example/");
    // The tag with a space falls back to tikwatch and the foreign URL to the home page, checked on
    // the notification under that default tag.
    assertEquals(PushService.BASE + "/?src=push",
        shadowOf(notifications().getNotification("tikwatch", 1).contentIntent).getSavedIntent().getDataString());
    // A body without a title posts nothing, so only two notifications exist.
    push("body", "nur Daten", "tag", "data-only");
    assertNull(notifications().getNotification("data-only", 1));
    assertEquals(2, notifications().size());
  }

  /** Chat items build a history with reply and read, friends get accept/decline. */
  @Test public void privateChatPushBuildsHistoryWithActions() {
    credentials();
    // Neither message carries text, yet the lines asserted below have some, so PushService obtains
    // the items' content using the stored credentials.
    push("v", "2", "id", "dm_0000000000000001", "kind", "dm", "tag", "dm-lena");
    push("v", "2", "id", "dm_0000000000000002", "kind", "dm", "tag", "dm-lena");
    Notification n = notifications().getNotification("dm-lena", 1);
    assertEquals("social", n.getChannelId());
    Parcelable[] lines = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
    // Both items share a tag, so the second post extends the first into a history of two lines,
    // and number counts them.
    assertEquals(2, lines.length);
    assertEquals("Bist du heute live?", ((Bundle) lines[0]).getCharSequence("text").toString());
    assertEquals("Um acht?", ((Bundle) lines[1]).getCharSequence("text").toString());
    assertEquals("Lena", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(2, n.number);
    assertEquals("Antworten", n.actions[0].title.toString());
    // The reply button's RemoteInput uses KEY_REPLY, the same key tap fills.
    assertEquals(PushService.KEY_REPLY, n.actions[0].getRemoteInputs()[0].getResultKey());
    assertEquals("Gelesen", n.actions[1].title.toString());
    // The first item's avatar came from the backend and is kept on the second post only if sent.
    assertEquals(PushService.BASE + "/chat/lena?src=push",
        shadowOf(n.contentIntent).getSavedIntent().getDataString());
  }

  @Test public void privateFriendSilentAndUncredentialedPushes() {
    // Without credentials the friend item shows only its title and a tap hint, with no buttons.
    push("v", "2", "id", "fr_0000000000000001", "kind", "friend", "tag", "fr-max", "title", "Anfrage");
    Notification n = notifications().getNotification("fr-max", 1);
    assertEquals("Anfrage", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Tippen zum \u00d6ffnen", n.extras.getString(Notification.EXTRA_TEXT));
    assertNull(n.actions);

    credentials();
    // Same item once credentials exist: the message has no title, yet the notification gets one,
    // accept and decline buttons and a large icon.
    push("v", "2", "id", "fr_0000000000000001", "kind", "friend", "tag", "fr-max");
    n = notifications().getNotification("fr-max", 1);
    assertEquals("social", n.getChannelId());
    assertEquals("Freundschaftsanfrage", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("\u2713 Annehmen", n.actions[0].title.toString());
    assertEquals("Ablehnen", n.actions[1].title.toString());
    assertTrue(n.getLargeIcon() != null);

    // silent set to 1 moves the same item onto the quiet channel.
    push("v", "2", "id", "fr_0000000000000001", "kind", "friend", "tag", "fr-quiet", "silent", "1");
    assertEquals("quiet", notifications().getNotification("fr-quiet", 1).getChannelId());
  }

  /** A clear push removes the notification and its chat history. */
  @Test public void clearRemovesNotificationAndHistory() {
    credentials();
    push("v", "2", "id", "dm_0000000000000001", "kind", "dm", "tag", "dm-clear");
    // clear names the tag; the next item under it starts a fresh history of one line instead of
    // continuing the old one.
    push("clear", "dm-clear");
    assertNull(notifications().getNotification("dm-clear", 1));
    push("v", "2", "id", "dm_0000000000000002", "kind", "dm", "tag", "dm-clear");
    assertEquals(1, notifications().getNotification("dm-clear", 1)
        .extras.getParcelableArray(Notification.EXTRA_MESSAGES).length);
  }

  /** Sends a notification button's broadcast as the system does, with an optional typed reply. */
  static void tap(Notification.Action a, String typed) {
    // Copies the saved intent, so adding reply results leaves the PendingIntent's stored intent
    // unchanged.
    Intent in = new Intent(shadowOf(a.actionIntent).getSavedIntent());
    if (typed != null) {
      Bundle r = new Bundle();
      r.putCharSequence(PushService.KEY_REPLY, typed);
      // Puts the typed text where RemoteInput.getResultsFromIntent finds it, as the system does
      // after an inline reply.
      RemoteInput.addResultsToIntent(a.getRemoteInputs(), in, r);
    }
    app().sendBroadcast(in);
  }

  static JSONArray acts() throws Exception {
    // The backend logs each action it received here; tests read entries by index.
    return Backend.data().getJSONArray("acts");
  }

  /** Read, accept and reply reach the backend and clear the notification or post a note. */
  @Test public void buttonsReachBackendAndUpdateNotification() throws Exception {
    credentials();
    push("v", "2", "id", "dm_0000000000000001", "kind", "dm", "tag", "dm-act");
    Notification.Action[] chat = notifications().getNotification("dm-act", 1).actions;
    // The blank reply goes first, and only one action is logged afterwards, so a whitespace-only
    // reply never reaches the backend.
    tap(chat[0], "   ");
    tap(chat[0], "Gern!");
    // Waits for the confirmation text that the sent reply puts into the same notification.
    await(() -> notifications().getNotification("dm-act", 1).extras
        .getString(Notification.EXTRA_TEXT, "").startsWith("\u2713"));
    assertEquals("\u2713 Gesendet: Gern!",
        notifications().getNotification("dm-act", 1).extras.getString(Notification.EXTRA_TEXT));
    assertEquals(1, acts().length());
    assertEquals("Gern!", Backend.data().getJSONObject("items").getJSONObject(TOKEN)
        .getJSONObject("dm_0000000000000001").getJSONArray("conversation").getString(0));

    // Read removes the notification and marks the item read in the backend.
    tap(chat[1], null);
    await(() -> notifications().getNotification("dm-act", 1) == null);
    assertTrue(Backend.data().getJSONObject("items").getJSONObject(TOKEN)
        .getJSONObject("dm_0000000000000001").getBoolean("read"));

    push("v", "2", "id", "fr_0000000000000001", "kind", "friend", "tag", "fr-act");
    tap(notifications().getNotification("fr-act", 1).actions[0], null);
    await(() -> notifications().getNotification("fr-act", 1) == null);
    // Index 2, because the reply and read were logged at 0 and 1.
    assertEquals("accept", acts().getJSONObject(2).getString("action"));
    assertTrue(acts().getJSONObject(2).getBoolean("ok"));
  }

  @Test public void refusedActionLeavesFailureNote() throws Exception {
    credentials();
    push("v", "2", "id", "dm_0000000000000001", "kind", "dm", "tag", "dm-bad");
    // decline does not fit a chat item: the backend refuses it.
    app().sendBroadcast(new Intent(app(), PushActionReceiver.class)
        .putExtra("id", "dm_0000000000000001").putExtra("tag", "dm-bad").putExtra("action", "decline"));
    // The failure note moves the notification off the social channel; the wait ends on that
    // change, then its text and the logged ok of false are checked.
    await(() -> !notifications().getNotification("dm-bad", 1).getChannelId().equals("social"));
    assertEquals("Das hat nicht geklappt \u2013 \u00f6ffne TikWatch.",
        notifications().getNotification("dm-bad", 1).extras.getString(Notification.EXTRA_TEXT));
    assertEquals(false, acts().getJSONObject(0).getBoolean("ok"));
  }
}
