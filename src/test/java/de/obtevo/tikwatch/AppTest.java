/*
 * Robolectric tests for app start and for MainActivity's static name rules. They check that the
 * manifest's application starts Firebase from a stored config. They check that the launcher, a
 * notification and a widget each load the expected URL into the activity's WebView, whether the
 * activity is new or already running. They also check that safeName and isBlockedDownload treat
 * sample names as documented.
 */
package de.obtevo.tikwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AppTest extends Base {

  /** The manifest's application runs Push.init; the launcher activity shows the home page. */
  @Test public void startShowsHomePageAndApplicationStartsPush() {
    // app() is the application Robolectric built from the manifest, so this fails if the manifest
    // names another application class.
    assertTrue(app() instanceof TikWatchApp);
    // A process start with a stored config: the application's onCreate starts Firebase.
    Push.prefs(app()).edit().putString("apiKey", "k").putString("appId", "a")
        .putString("projectId", "p").putString("senderId", "s").apply();
    // No Firebase app exists before the explicit onCreate; calling onCreate again after the four
    // fields are stored must start exactly one.
    assertTrue(FirebaseApp.getApps(app()).isEmpty());
    app().onCreate();
    assertEquals(1, FirebaseApp.getApps(app()).size());

    // Resolving the launcher intent through the package manager tests the activity the manifest
    // marks as launcher instead of naming MainActivity directly.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app().getPackageName());
    launcher.setComponent(app().getPackageManager().resolveActivity(launcher, 0)
        .activityInfo.getComponentName());
    MainActivity a = launch(launcher).get();
    // The launcher intent has no data, so urlOf falls back to BASE plus a slash.
    assertEquals(PushService.BASE + "/", shadowOf(web(a)).getLastLoadedUrl());
  }

  /** A notification's and a widget's VIEW intent open their URL, new or already running. */
  @Test public void notificationAndWidgetOpenTheirUrl() {
    PushService.show(app(), "Live", "Anna ist live", "live-anna", PushService.target("/live/anna"));
    // The notification is read back under its tag and id 1, the key notifications() looks it up
    // by.
    Intent fromPush = saved(notifications().getNotification("live-anna", 1).contentIntent);
    Intent fromWidget = saved(LiveWidget.open(app(), 901, "https://widget-host.example/?u=anna"));

    // On a fresh start the expected URL is the target path with src=push added.
    ActivityController<MainActivity> c = launch(fromPush);
    assertEquals(PushService.BASE + "/live/anna?src=push", shadowOf(web(c.get())).getLastLoadedUrl());
    // newIntent drives onNewIntent on the running activity; this intent carries data, so the page
    // reloads with the widget's URL.
    c.newIntent(fromWidget);
    assertEquals("https://widget-host.example/?u=anna", shadowOf(web(c.get())).getLastLoadedUrl());
    // A launcher intent without data leaves the page as it is.
    c.newIntent(new Intent(app(), MainActivity.class));
    // This intent has no data, so onNewIntent skips loadUrl and the last loaded URL stays the
    // widget's.
    assertEquals("https://widget-host.example/?u=anna", shadowOf(web(c.get())).getLastLoadedUrl());

    assertEquals("https://widget-host.example/?u=anna",
        shadowOf(web(launch(fromWidget).get())).getLastLoadedUrl());
  }

  /**
   * Unwraps the intent the PendingIntent would start and checks that it targets MainActivity
   * before its URL is used.
   */
  private static Intent saved(PendingIntent pi) {
    Intent i = shadowOf(pi).getSavedIntent();
    assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    return i;
  }

  /** The name rules that Downloads.begin and share rest on. */
  @Test public void safeNameKeepsPlainNamesWithFittingExtension() {
    // Everything up to the last slash or backslash is cut, so Unix and Windows paths both keep
    // only the last segment.
    assertEquals("clip.mp4", MainActivity.safeName("../../sdcard/clip.mp4", "video/mp4"));
    assertEquals("a.txt", MainActivity.safeName("C:\\x\\a.txt", "text/plain"));
    // Each run of disallowed characters becomes one underscore: the space, then ": Ü", then "?",
    // giving Mein_Video_ber_. No dot is present, so mp4 is appended.
    assertEquals("Mein_Video_ber_.mp4", MainActivity.safeName("Mein Video: Über?", "video/mp4"));
    // Leading dots are stripped to hidden, which has no dot at index one or later, so png is
    // appended from the type.
    assertEquals("hidden.png", MainActivity.safeName("..hidden", "image/png"));
    assertEquals("download.mp4", MainActivity.safeName("  ", "video/mp4"));
    // The name becomes download. The test expects no extension, since the subtype has hyphens and
    // is longer than five characters.
    assertEquals("download", MainActivity.safeName(null, "application/x-tikwatch-data"));
    // 305 characters exceed 120. The dot is five from the end, within ten, so .jpeg is kept and
    // 115 x characters stay in front.
    String longName = MainActivity.safeName("x".repeat(300) + ".jpeg", "image/jpeg");
    assertEquals(120, longName.length());
    assertTrue(longName.endsWith("x.jpeg"));
  }

  @Test public void packagesExecutablesAndScriptsAreBlocked() {
    // Name and type are checked separately. The upper-case APK is caught after lowercasing despite
    // the video type, and file.bin is caught by its package type alone.
    assertTrue(MainActivity.isBlockedDownload("update.APK", "video/mp4"));
    assertTrue(MainActivity.isBlockedDownload("setup.exe", "application/octet-stream"));
    assertTrue(MainActivity.isBlockedDownload("run.sh", "text/plain"));
    assertTrue(MainActivity.isBlockedDownload("file.bin", "application/vnd.android.package-archive"));
    assertFalse(MainActivity.isBlockedDownload("clip.mp4", "video/mp4"));
    // A blocked extension must end the name, so apk as the stem does not count.
    assertFalse(MainActivity.isBlockedDownload("apk.txt", "text/plain"));
  }
}
