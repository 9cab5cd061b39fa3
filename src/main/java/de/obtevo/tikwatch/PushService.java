/*
 * Turns Firebase data messages into Android notifications. onMessageReceived sends each message
 * down one path: a clear key cancels a shown notification, a v=2 message with an id is fetched
 * from the server by fetchItem and rendered by showPrivate, and any other message with a title
 * goes to show. URLs and tags from the push pass through target and safeTag before they reach an
 * intent or the notification manager. Chat kinds keep their latest lines per tag in the shared
 * HISTORY map, locked on the map itself, so repeated pushes build up a conversation until cancel
 * drops it. Action buttons send explicit broadcasts to PushActionReceiver that carry the id, tag
 * and action.
 */
package de.obtevo.tikwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Push-Empfang: zeigt Benachrichtigungen aus FCM-Datennachrichten an. */
public class PushService extends FirebaseMessagingService {

  /** Nur relative Pfade auf dem eigenen Host zulassen, sonst die Startseite. */
  static final String BASE = "https://tikwatch.example";
  /**
   * Accepts only a single-slash path of at most 300 characters with no backslash, and appends it
   * to BASE. Null input, full URLs, scheme-relative "//host" paths and oversized input all fall
   * back to the root. Example: "/live/42" gives BASE + "/live/42", while "//x/y" gives BASE + "/".
   */
  static String target(String u) {
    if (u == null || !u.startsWith("/") || u.startsWith("//") || u.contains("\\") || u.length() > 300) {
      return BASE + "/";
    }
    return BASE + u;
  }

  /** Tag aus dem Push; nur erlaubte Zeichen, sonst der Standard-Tag. */
  static String safeTag(String t) {
    // The whole string must match, so a valid tag has 1 to 60 letters, digits, colons, underscores
    // or hyphens. Null, empty or something like "a b" becomes "tikwatch". The tag is also the
    // HISTORY key and, through hashCode, the PendingIntent request code.
    return t != null && t.matches("[A-Za-z0-9:_-]{1,60}") ? t : "tikwatch";
  }

  /** Letzte Chatzeilen je Notification-Tag. */
  static final String KEY_REPLY = "tw_reply";
  /**
   * Each tag keeps at most this many lines, and older ones are dropped from the front.
   */
  private static final int MAX_LINES = 6;
  /**
   * Maps a notification tag to the (sender, text) pairs shown so far. It is static and in memory,
   * so it lasts only as long as the process, and every access synchronizes on the map.
   */
  private static final Map<String, ArrayDeque<String[]>> HISTORY = new HashMap<>();

  @Override public void onNewToken(String token) {
    Push.saveToken(this, token);
  }

  @Override public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();

    // The widget is refreshed for every message except clear commands and v=2 messages, and this
    // happens before any branch returns.
    if (d.get("clear") == null && !"2".equals(d.get("v"))) LiveWidget.refresh(this, false);

    // Loesch-Befehl fuer eine bereits angezeigte Benachrichtigung.
    String clear = d.get("clear");
    if (clear != null) {
      // cancel also drops the tag's chat history, so a later message with the same tag starts a
      // fresh conversation.
      cancel(this, safeTag(clear));
      return;
    }

    // Privatnachricht: nur die id kommt mit, den Inhalt holt sich das Geraet selbst
    // mit seinem Schluessel vom Server.
    if ("2".equals(d.get("v")) && d.get("id") != null) {
      // A v=2 message without an id does not stop here and falls through to the plain path below.
      showPrivate(this, d);
      return;
    }

    String title = d.get("title");
    if (title == null || title.isEmpty()) return;       // reine Daten-Nachricht
    show(this, title, d.get("body") == null ? "" : d.get("body"),
        safeTag(d.get("tag")), target(d.get("url")));
  }

  /**
   * Uses id 1, as show and showPrivate do, so the tag alone identifies the notification.
   */
  static void cancel(Context c, String tag) {
    synchronized (HISTORY) { HISTORY.remove(tag); }
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm != null) nm.cancel(tag, 1);
  }

  /** Haengt src=push an die URL, vor einem eventuellen Fragment. */
  static String tagged(String url) {
    // The URL is split at the first '#' so the parameter lands in the query. Example: BASE +
    // "/a#x" becomes BASE + "/a?src=push#x", and BASE + "/a?b=1" becomes BASE + "/a?b=1&src=push".
    int h = url.indexOf('#');
    String base = h >= 0 ? url.substring(0, h) : url, frag = h >= 0 ? url.substring(h) : "";
    return base + (base.contains("?") ? "&" : "?") + "src=push" + frag;
  }

  /** Oeffnet die URL in der App. */
  private static PendingIntent openIntent(Context c, String tag, String url) {
    // Targets MainActivity explicitly with the tagged URL as data. SINGLE_TOP lets an instance
    // already on top receive the intent instead of stacking a new one.
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tagged(url)), c, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request code is the tag's hash, so notifications with different tags keep separate
    // intents, and UPDATE_CURRENT replaces the URL when a tag is posted again.
    return PendingIntent.getActivity(c, tag.hashCode(), i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** quiet = niedrige Prioritaet ohne Ton und Vibration (vor API 26 direkt am Builder). */
  private static Notification.Builder builder(Context c, String channel) {
    Push.ensureChannel(c);
    boolean quiet = Push.CHANNEL_QUIET.equals(channel);
    // From API 26 the channel named by channel decides priority and sound. Below that they are set
    // here: low and silent for "quiet", high with all defaults otherwise.
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(c, channel)
        : new Notification.Builder(c).setPriority(quiet ? Notification.PRIORITY_LOW : Notification.PRIORITY_HIGH)
            .setDefaults(quiet ? 0 : Notification.DEFAULT_ALL);
    // Every notification cancels itself on tap and shows its post time.
    return b.setSmallIcon(R.drawable.ic_stat_tikwatch).setColor(0xFFFE2C55)
        .setAutoCancel(true).setShowWhen(true);
  }

  static void show(Context c, String title, String body, String tag, String url) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Always uses the "live" channel, and body serves as both the collapsed text and the expanded
    // BigTextStyle text.
    Notification n = builder(c, Push.CHANNEL)
        .setContentTitle(title).setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(openIntent(c, tag, url))
        .build();
    // Posting the same tag with id 1 replaces an earlier notification instead of adding another.
    nm.notify(tag, 1, n);
  }

  /** Arten, die als Chat-Verlauf angezeigt werden. */
  static boolean isChatKind(String kind) {
    // Only these four kinds get MessagingStyle with history and the reply and read actions in
    // showPrivate; "friend" is not among them.
    return "dm".equals(kind) || "group".equals(kind)
        || "mention".equals(kind) || "share".equals(kind);
  }

  private static void showPrivate(Context c, Map<String, String> d) {
    // A missing kind becomes empty, so the equals checks below simply fail.
    String id = d.get("id"), kind = d.get("kind") == null ? "" : d.get("kind"),
        tag = safeTag(d.get("tag"));
    boolean silent = "1".equals(d.get("silent"));
    // Blocking network call. It returns null when the id is rejected, device credentials are
    // missing or the request fails, and each later field then falls back to the push data.
    JSONObject it = fetchItem(c, id);
    // Ohne Daten vom Server: Titel aus dem Push und "Tippen zum Oeffnen".
    String title = it != null ? it.optString("title", "") : "";
    // Title order: a non-empty server title, then the push title, then "TikWatch".
    if (title.isEmpty()) title = d.get("title") == null ? "TikWatch" : d.get("title");
    // With server data but no body the text is empty; only a failed fetch shows the tap hint.
    String text = it != null ? it.optString("body", "") : "Tippen zum \u00d6ffnen";
    // The server url wins and the push url is only the default for a missing key; either way
    // target keeps it on BASE.
    String url  = target(it != null ? it.optString("url", d.get("url")) : d.get("url"));
    // isNull covers both a missing key and a JSON null, and each gives an empty string.
    String sender = it != null && !it.isNull("sender") ? it.optString("sender", "") : "";
    String line = it != null && !it.isNull("text")   ? it.optString("text", "")   : "";
    String ava  = it != null && !it.isNull("avatar") ? it.optString("avatar", "") : "";

    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm == null) return;

    // Channel choice: "quiet" whenever silent is "1", whatever the kind; "social" for friend
    // requests and chat kinds; "live" for everything else.
    Notification.Builder b = builder(c, silent ? Push.CHANNEL_QUIET
          : ("friend".equals(kind) || isChatKind(kind)) ? Push.CHANNEL_SOCIAL : Push.CHANNEL)
        .setContentIntent(openIntent(c, tag, url));

    // Avatar nur als Pfad auf dem eigenen Server.
    Bitmap av = ava.startsWith("/api/avatar") ? loadAvatar(ava) : null;
    // loadAvatar runs its own stricter pattern check, so this prefix test only skips the network
    // call early.
    if (av != null) b.setLargeIcon(av);

    // The chat layout needs both a sender and a chat kind; a chat kind without a sender gets the
    // plain layout below.
    if (!sender.isEmpty() && isChatKind(kind)) {
      // The chat line replaces the body, both as shown text and as the stored history entry.
      if (!line.isEmpty()) text = line;
      ArrayDeque<String[]> q;
      synchronized (HISTORY) {
        ArrayDeque<String[]> mine = HISTORY.get(tag);
        // The first message for a tag creates its queue.
        if (mine == null) { mine = new ArrayDeque<>(); HISTORY.put(tag, mine); }
        mine.addLast(new String[] { sender, text });
        while (mine.size() > MAX_LINES) mine.removeFirst();
        // The snapshot includes the line just added, so q always holds between 1 and MAX_LINES
        // entries.
        q = new ArrayDeque<>(mine);     // Kopie: das Rendern haelt die Sperre nicht
      }
      // Gruppe erkennbar am Tag-Praefix.
      boolean grp = tag.startsWith("grp-");
      // The user's own person is named "Du"; incoming lines carry the sender names from history.
      Notification.MessagingStyle st = messaging();
      if (grp) {
        st.setConversationTitle(title);
        // setGroupConversation exists only from API 28; below that the conversation title alone
        // marks the group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) st.setGroupConversation(true);
      }
      long now = System.currentTimeMillis();
      // Aeltere Zeilen je eine Sekunde frueher einsortieren, die neueste zuletzt.
      int n = q.size();
      // Example with three lines: n starts at 3, so the timestamps are now-2000, now-1000 and now,
      // which keeps the history order.
      for (String[] m : q) addMessage(st, m[1], now - (--n) * 1000L, m[0]);
      // The title is the group name for groups and the sender for direct chats, and the text is
      // the latest line.
      b.setStyle(st).setContentTitle(grp ? title : sender).setContentText(text);
      // The reply and read actions carry the push id and tag to PushActionReceiver.
      b.addAction(replyAction(c, id, tag));
      b.addAction(simpleAction(c, id, tag, "read", "Gelesen"));
    } else {
      b.setContentTitle(title).setContentText(text)
       .setStyle(new Notification.BigTextStyle().bigText(text));
      // Annehmen/Ablehnen nur bei einer Freundschaftsanfrage mit gueltiger Referenz.
      if ("friend".equals(kind) && it != null && it.optString("ref", "").matches("\\d{1,12}")) {
        // accept and decline get separate request codes because simpleAction hashes tag plus
        // action.
        b.addAction(simpleAction(c, id, tag, "accept", "\u2713 Annehmen"));
        b.addAction(simpleAction(c, id, tag, "decline", "Ablehnen"));
      }
    }

    // Only a count above 1 sets the number; a missing count is treated as 1.
    if (it != null && it.optInt("count", 1) > 1) b.setNumber(it.optInt("count", 1));

    // Posting under the same tag replaces the earlier notification, which now shows the longer
    // history.
    nm.notify(tag, 1, b.build());
  }

  /** Person gibt es erst ab API 28, darunter der String-Weg. */
  @SuppressWarnings("deprecation")
  private static Notification.MessagingStyle messaging() {
    // Below API 28 the deprecated String constructor is used, which is why the deprecation warning
    // is suppressed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? new Notification.MessagingStyle(new Person.Builder().setName("Du").build())
        : new Notification.MessagingStyle("Du");
  }

  /**
   * The arguments run text, time, sender. From API 28 the sender is wrapped in a Person; older
   * versions pass the name as a CharSequence.
   */
  @SuppressWarnings("deprecation")
  private static void addMessage(Notification.MessagingStyle st, String text, long when, String who) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      st.addMessage(new Notification.MessagingStyle.Message(text, when,
          new Person.Builder().setName(who).build()));
    else st.addMessage(text, when, who);
  }

  /**
   * The action string is the prefix plus the upper-cased action, so "reply" becomes
   * "...PUSH_REPLY". Locale.ROOT keeps that mapping independent of the device language. The
   * explicit class and setPackage keep the broadcast inside this app.
   */
  private static Intent actionIntent(Context c, String id, String tag, String action) {
    // Expliziter Broadcast an den eigenen Empfaenger.
    return new Intent(c, PushActionReceiver.class)
        .setAction("de.obtevo.tikwatch.PUSH_" + action.toUpperCase(Locale.ROOT))
        .setPackage(c.getPackageName())
        .putExtra("id", id).putExtra("tag", tag).putExtra("action", action);
  }

  private static Notification.Action simpleAction(Context c, String id, String tag,
                                                  String action, String label) {
    // The request code hashes tag plus action, so each button of each notification keeps its own
    // PendingIntent and extras. FLAG_IMMUTABLE is enough because the system fills nothing in.
    PendingIntent pi = PendingIntent.getBroadcast(c, (tag + action).hashCode(),
        actionIntent(c, id, tag, action), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Action.Builder(
        Icon.createWithResource(c, R.drawable.ic_stat_tikwatch), label, pi).build();
  }

  private static Notification.Action replyAction(Context c, String id, String tag) {
    // Typed text comes back under KEY_REPLY in the RemoteInput results.
    RemoteInput ri = new RemoteInput.Builder(KEY_REPLY).setLabel("Antworten \u2026").build();
    // RemoteInput braucht einen veraenderbaren PendingIntent.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    // Mutability must be declared explicitly from API 31, and before that PendingIntents are
    // mutable by default, so the flag is added only from 31.
    PendingIntent pi = PendingIntent.getBroadcast(c, (tag + "reply").hashCode(),
        actionIntent(c, id, tag, "reply"), flags);
    Notification.Action.Builder b = new Notification.Action.Builder(
        Icon.createWithResource(c, R.drawable.ic_stat_tikwatch), "Antworten", pi)
        .addRemoteInput(ri);
    // Lets the system offer suggested replies for this action.
    b.setAllowGeneratedReplies(true);
    return b.build();
  }

  /** Holt den Inhalt zu einer Push-id mit den Zugangsdaten dieses Geraets. */
  static JSONObject fetchItem(Context c, String id) {
    // The id must be 16 to 32 letters, digits, underscores or hyphens, so it cannot change the
    // shape of the request path.
    if (id == null || !id.matches("[A-Za-z0-9_-]{16,32}")) return null;
    String k = Push.deviceKey(c), tok = Push.token(c);
    // No request is made unless both stored credentials are present.
    if (k.isEmpty() || tok.isEmpty()) return null;
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(BASE + "/api/push/item/" + id).openConnection();
      // Connect and read timeouts of 6 s each limit how long message handling can block.
      con.setConnectTimeout(6000); con.setReadTimeout(6000); con.setUseCaches(false);
      con.setRequestProperty("Accept", "application/json");
      con.setRequestProperty("X-TW-Device", tok); con.setRequestProperty("X-TW-Key", k);
      // Any status other than 200 yields null.
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      // A body over 32 KiB makes read throw, and the catch turns that into null, just like
      // malformed JSON.
      return new JSONObject(read(con.getInputStream(), 32 * 1024));
    } catch (Exception e) {
      return null;
    } finally {
      if (con != null) con.disconnect();
    }
  }

  /** Liest hoechstens max Bytes als UTF-8, sonst IOException; schliesst den Stream. */
  static String read(InputStream in, int max) throws IOException {
    // try-with-resources closes the caller's stream too.
    try (InputStream is = in; ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      byte[] buf = new byte[4096]; int n;
      while ((n = is.read(buf)) > 0) {
        os.write(buf, 0, n);
        // The size is checked after each write, so exactly max bytes still succeed, and a larger
        // body is rejected after at most one extra buffer.
        if (os.size() > max) throw new IOException("too large");
      }
      return new String(os.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /** Laedt einen Avatar vom eigenen Server und schneidet ihn rund zu. */
  static Bitmap loadAvatar(String path) {
    // The whole path must match: the prefix followed by up to 400 characters from a limited set of
    // URL characters.
    if (!path.matches("/api/avatar[A-Za-z0-9/?=&%._-]{0,400}")) return null;
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(BASE + path).openConnection();
      con.setConnectTimeout(3000); con.setReadTimeout(3000);
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      // A declared length above 512 KiB is refused before decoding starts.
      if (con.getContentLength() > 512 * 1024) return null;
      Bitmap src;
      try (InputStream in = con.getInputStream()) { src = BitmapFactory.decodeStream(in); }
      if (src == null) return null;
      // Crops to the shorter side, and the unmatrixed shader draws from the top-left corner, so a
      // 200x100 image gives a 100x100 circle from its left part.
      int s = Math.min(src.getWidth(), src.getHeight());
      Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
      new Canvas(out).drawCircle(s / 2f, s / 2f, s / 2f, p);
      return out;
    } catch (Exception | OutOfMemoryError e) {
      return null;
    } finally {
      if (con != null) con.disconnect();
    }
  }
}
