/*
 * Tracks the app's own update. A package-replaced broadcast or an installer SUCCESS status reports
 * the install to Updater, and ABORTED reports a decline. PENDING_USER_ACTION starts the system
 * confirmation screen only while Updater.foreground is set.
 */
package de.obtevo.tikwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/** Reagiert auf eigene Paketwechsel und auf den Status des eigenen PackageInstallers. */
public class UpdateReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent in) {
    if (in == null) return;
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(in.getAction())) { Updater.installed(c); return; }
    if (!Updater.ACTION_STATUS.equals(in.getAction())) return;

    // A missing status defaults to failure, which matches none of the branches below and is
    // therefore ignored, as are other statuses.
    int st = in.getIntExtra(PackageInstaller.EXTRA_STATUS,
              PackageInstaller.STATUS_FAILURE);
    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // API 33 offers the typed getParcelableExtra; older versions use the deprecated untyped form
      // through legacyIntent.
      Intent ui = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          ? in.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
          : legacyIntent(in);
      // Bestaetigungsdialog des Systems nur zeigen, wenn die App im Vordergrund ist.
      if (ui != null && Updater.foreground) { ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is needed to start an activity from a receiver context, and a failed start is
        // swallowed so the broadcast still completes.
        try { c.startActivity(ui); } catch (Exception ignored) {} }
    } else if (st == PackageInstaller.STATUS_SUCCESS) {
      Updater.installed(c);
    } else if (st == PackageInstaller.STATUS_FAILURE_ABORTED) {
      Updater.declined(c);
    }
  }

  @SuppressWarnings("deprecation")
  private static Intent legacyIntent(Intent in) {
    return in.getParcelableExtra(Intent.EXTRA_INTENT);
  }
}
