/*
 * The app's own update. install streams the package from the app's own host into a
 * PackageInstaller session and commits it; the system's status arrives as an UPDATE_STATUS
 * broadcast at UpdateReceiver, which reports installed or declined back here. foreground, set by
 * MainActivity, tells UpdateReceiver whether the system's confirmation may be shown now.
 */
package de.obtevo.tikwatch;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Eigenes Update ueber den PackageInstaller. */
final class Updater {

  static final String ACTION_STATUS = "de.obtevo.tikwatch.UPDATE_STATUS";
  private static final String PREFS = "tw_update";

  /** true, solange MainActivity sichtbar ist. */
  static volatile boolean foreground;

  private Updater() {
  }

  /** Laedt das Paket unter path vom eigenen Host und uebergibt es dem Installer. */
  static boolean install(Context c, String path) {
    Context app = c.getApplicationContext();
    PackageInstaller pi = app.getPackageManager().getPackageInstaller();
    HttpURLConnection con = null;
    int sid = -1;
    try {
      con = (HttpURLConnection) new URL(PushService.target(path)).openConnection();
      con.setConnectTimeout(10_000);
      con.setReadTimeout(30_000);
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
      PackageInstaller.SessionParams sp =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      sp.setAppPackageName(app.getPackageName());
      sid = pi.createSession(sp);
      try (PackageInstaller.Session s = pi.openSession(sid)) {
        try (InputStream in = con.getInputStream();
             OutputStream out = s.openWrite("tikwatch.apk", 0, -1)) {
          byte[] buf = new byte[64 * 1024];
          for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
          s.fsync(out);
        }
        // Veraenderbar, damit das System seinen Status anhaengen kann.
        Intent status = new Intent(app, UpdateReceiver.class).setAction(ACTION_STATUS)
            .setPackage(app.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        s.commit(PendingIntent.getBroadcast(app, sid, status, flags).getIntentSender());
      }
      return true;
    } catch (Exception e) {
      if (sid >= 0) {
        try { pi.abandonSession(sid); } catch (RuntimeException ignored) {}
      }
      return false;
    } finally {
      if (con != null) con.disconnect();
    }
  }

  static void installed(Context c) {
    record(c, "installed");
  }

  static void declined(Context c) {
    record(c, "declined");
  }

  static String state(Context c) {
    return prefs(c).getString("state", "");
  }

  private static void record(Context c, String state) {
    prefs(c).edit().putString("state", state).apply();
  }

  private static android.content.SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
