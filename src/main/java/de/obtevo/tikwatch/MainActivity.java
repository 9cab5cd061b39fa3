/*
 * The launcher activity: one WebView that shows the TikWatch page, or the URL that a notification
 * or a widget hands over, also when the activity already runs (onNewIntent). The page reaches the
 * app's parts through one JavaScript interface, Bridge, whose methods are thin calls into Push,
 * LiveWidget, Downloads, ShareProvider and Updater. safeName and isBlockedDownload are the file
 * name rules that Downloads.begin and share rest on.
 */
package de.obtevo.tikwatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/** WebView-Huelle um die TikWatch-Seite. */
public class MainActivity extends Activity {

  /** Name, unter dem die Seite die Bruecke als window.TikWatch sieht. */
  static final String BRIDGE = "TikWatch";

  private WebView web;
  private Downloads downloads;

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    downloads = new Downloads(this);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    // Links bleiben in der App statt im Browser.
    web.setWebViewClient(new WebViewClient());
    web.addJavascriptInterface(new Bridge(), BRIDGE);
    setContentView(web);
    web.loadUrl(urlOf(getIntent()));
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Ein Tipp auf Benachrichtigung oder Widget, waehrend die App schon laeuft.
    if (intent != null && intent.getData() != null) web.loadUrl(urlOf(intent));
  }

  @Override protected void onResume() {
    super.onResume();
    Updater.foreground = true;
  }

  @Override protected void onPause() {
    Updater.foreground = false;
    super.onPause();
  }

  @Override protected void onDestroy() {
    web.destroy();
    super.onDestroy();
  }

  /** Die URL aus dem VIEW-Intent, sonst die Startseite. */
  static String urlOf(Intent in) {
    Uri data = in == null ? null : in.getData();
    return data != null ? data.toString() : PushService.BASE + "/";
  }

  /**
   * Ein schlichter Dateiname: ohne Pfadteile, nur Buchstaben, Ziffern, Punkt, Unterstrich und
   * Minus, ohne fuehrende Punkte, hoechstens 120 Zeichen, mit einer Endung passend zum Typ, wenn
   * keine da ist. "../a b.mp4" wird "a_b.mp4", "" mit "video/mp4" wird "download.mp4".
   */
  static String safeName(String filename, String mime) {
    String n = filename == null ? "" : filename.trim();
    n = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
    n = n.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+", "");
    if (n.isEmpty()) n = "download";
    if (n.lastIndexOf('.') < 1) {
      String ext = extensionOf(mime);
      if (ext != null) n = n + "." + ext;
    }
    if (n.length() > 120) {
      // Die Endung bleibt, gekuerzt wird vorne.
      int dot = n.lastIndexOf('.');
      String ext = dot > 0 && n.length() - dot <= 10 ? n.substring(dot) : "";
      n = n.substring(0, 120 - ext.length()) + ext;
    }
    return n;
  }

  private static String extensionOf(String mime) {
    if (mime == null) return null;
    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    if (ext != null) return ext;
    // Ohne Eintrag in der Typentabelle: der Untertyp, wenn er wie eine Endung aussieht.
    String sub = mime.substring(mime.indexOf('/') + 1).toLowerCase(Locale.ROOT);
    return mime.contains("/") && sub.matches("[a-z0-9]{1,5}") ? sub : null;
  }

  /** Installierbare Pakete, Programme und Skripte werden nicht heruntergeladen. */
  static boolean isBlockedDownload(String filename, String mime) {
    String n = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
    String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
    return n.matches(".*\\.(apk|apks|xapk|aab|dex|jar|exe|msi|com|scr|bat|cmd|ps1|vbs|js|sh)")
        || m.equals("application/vnd.android.package-archive")
        || m.equals("application/java-archive")
        || m.equals("application/x-msdownload")
        || m.equals("application/x-sh")
        || m.equals("text/javascript")
        || m.equals("application/javascript");
  }

  /** Die Aufrufe, die die Seite als window.TikWatch erreicht. */
  final class Bridge {

    /** null, "disabled" oder "network". */
    @JavascriptInterface public String pushSetup() {
      return Push.fetchConfig(MainActivity.this);
    }

    @JavascriptInterface public String pushToken() {
      return Push.token(MainActivity.this);
    }

    @JavascriptInterface public void setDeviceKey(String key) {
      Push.saveDeviceKey(MainActivity.this, key);
    }

    @JavascriptInterface public void setFavorites(String json) {
      LiveWidget.saveFavorites(MainActivity.this, json);
    }

    /** Die Auftrags-ID, oder null, wenn der Download nicht beginnen darf. */
    @JavascriptInterface public String downloadBegin(String name, String mime) {
      try {
        return downloads.begin(name, mime);
      } catch (IOException e) {
        return null;
      }
    }

    @JavascriptInterface public boolean downloadChunk(String id, String base64) {
      return downloads.chunk(id, base64);
    }

    @JavascriptInterface public String downloadEnd(String id) {
      return downloads.end(id);
    }

    @JavascriptInterface public void downloadAbort(String id) {
      downloads.abort(id);
    }

    /** Legt die Datei in den Teilen-Ordner und oeffnet die Auswahl der Apps. */
    @JavascriptInterface public boolean share(String name, String base64) {
      File f = new File(ShareProvider.dir(MainActivity.this), safeName(name, "video/mp4"));
      try (OutputStream out = new FileOutputStream(f)) {
        out.write(Base64.decode(base64, Base64.DEFAULT));
      } catch (IOException | IllegalArgumentException | NullPointerException e) {
        f.delete();
        return false;
      }
      Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
          .putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(f))
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(send, "Teilen"));
      return true;
    }

    @JavascriptInterface public boolean update(String path) {
      return Updater.install(MainActivity.this, path);
    }

    /** "installed", "declined" oder "" (noch nichts). */
    @JavascriptInterface public String updateState() {
      return Updater.state(MainActivity.this);
    }
  }
}
