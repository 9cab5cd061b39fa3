/*
 * Robolectric tests for the file paths the page reaches through the bridge: downloads into
 * MediaStore or the app's Downloads folder, sharing through ShareProvider, and the self-update
 * through PackageInstaller and UpdateReceiver. A small provider registered under MediaStore's
 * authority records each insert as a row and keeps its bytes in a cache file, so the test can read
 * back what a download wrote. The update test pulls the committed session's status IntentSender
 * out of Robolectric's shadow and fires installer statuses through it by hand.
 */
package de.obtevo.tikwatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class FilesTest extends Base {

  /**
   * NO_WRAP keeps each encoded chunk on one line; the test strings are ASCII, so the platform
   * charset does not change their bytes.
   */
  static String b64(String s) {
    return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
  }

  /** From the page: chunks end as one MediaStore entry; abort, blocked types, a fifth job. */
  @Test public void pageDownloadEndsInMediaStore() throws Exception {
    // The provider is registered before bridge() launches the activity, so the download's inserts
    // land in this map.
    Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    MainActivity.Bridge page = bridge();
    // The expected name clip_1.mp4 and stored type video/mp4 show the type's parameters are
    // dropped before naming and storing; the path part goes and the colon becomes an underscore.
    String id = page.downloadBegin("../clip:1", "video/mp4; codecs=avc1");
    assertTrue(page.downloadChunk(id, b64("Hallo ")));
    assertTrue(page.downloadChunk(id, b64("Welt")));
    assertEquals("clip_1.mp4", page.downloadEnd(id));
    // A second end on the same id returns null, so a job is gone once finished.
    assertNull(page.downloadEnd(id));
    ContentValues row = media.rows.values().iterator().next();
    assertEquals("clip_1.mp4", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    // IS_PENDING must read 0 after end, merged in through update.
    assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    Uri item = media.rows.keySet().iterator().next();
    // Both chunks must land in order in the one entry's file.
    assertEquals("Hallo Welt", new String(Files.readAllBytes(media.file(item).toPath())));

    String gone = page.downloadBegin("weg.txt", "text/plain");
    assertTrue(page.downloadChunk(gone, b64("halb")));
    page.downloadAbort(gone);
    // The aborted job leaves no second row. Only the finished download's media- file remains, so
    // abort removed the row and, through the provider's delete, its bytes.
    assertEquals(1, media.rows.size());
    assertEquals(1, media.getContext().getCacheDir().list((d, n) -> n.startsWith("media-")).length);

    // One is blocked by extension, the nameless one by its package type alone; both return null
    // instead of an id.
    assertNull(page.downloadBegin("x.exe", "application/octet-stream"));
    assertNull(page.downloadBegin("app", "application/vnd.android.package-archive"));
    // With the earlier jobs ended or aborted, four open jobs are accepted and a fifth is refused
    // with null.
    for (int i = 0; i < 4; i++) assertNotNull(page.downloadBegin("f" + i + ".txt", "text/plain"));
    assertNull(page.downloadBegin("f5.txt", "text/plain"));
  }

  /** On the app-folder path: the file appears on end; a bad chunk removes the partial file. */
  @Test public void appFolderDownloadKeepsOnlyFinishedFiles() throws Exception {
    // Built with false, this Downloads writes into the app's external Downloads folder, where the
    // assertions look for the file.
    Downloads d = new Downloads(app(), false);
    File dir = app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    String id = d.begin("mein clip", "video/mp4");
    assertTrue(d.chunk(id, b64("Hallo ")));
    assertTrue(d.chunk(id, b64("Welt")));
    // The space becomes an underscore, and with no dot mp4 is appended from the type.
    assertEquals("mein_clip.mp4", d.end(id));
    assertEquals("Hallo Welt", new String(Files.readAllBytes(new File(dir, "mein_clip.mp4").toPath())));

    String bad = d.begin("kaputt.txt", "text/plain");
    assertTrue(d.chunk(bad, b64("teil")));
    // A lone A is not valid Base64, so the chunk fails. The partial file must be gone and the job
    // closed, so a later good chunk fails too.
    assertFalse(d.chunk(bad, "A"));
    assertFalse(new File(dir, "kaputt.txt").exists());
    assertFalse(d.chunk(bad, b64("mehr")));
  }

  /** Share writes the file, the chooser streams the provider's URI, other apps read it. */
  @Test public void shareOffersFileThroughProvider() throws Exception {
    // safeName turns the space into an underscore, which shows in the provider URI's path below.
    assertTrue(bridge().share("mein clip.mp4", b64("video-bytes")));
    Intent chooser = shadowOf(app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, so the stream URI is read from the
    // inner intent.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("content://" + ShareProvider.AUTHORITY + "/mein_clip.mp4", uri.toString());
    // The read grant lets the app picked in the chooser open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    ContentResolver cr = app().getContentResolver();
    try (InputStream in = cr.openInputStream(uri)) {
      assertArrayEquals("video-bytes".getBytes(), in.readAllBytes());
    }
    try (Cursor c = cr.query(uri, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("mein_clip.mp4", c.getString(c.getColumnIndexOrThrow("_display_name")));
      // 11 is the byte length of video-bytes.
      assertEquals(11, c.getLong(c.getColumnIndexOrThrow("_size")));
    }
    // A hidden file is created in the share folder, so the provider must refuse dot names even
    // when the file exists.
    assertTrue(new File(ShareProvider.dir(app()), ".geheim").createNewFile());
    // A parent reference, a hidden file and a missing file must each give a null cursor and a
    // FileNotFoundException on open.
    for (String bad : new String[] {"..", ".geheim", "fehlt.mp4"}) {
      Uri u = uri.buildUpon().path(bad).build();
      assertNull(cr.query(u, null, null, null, null));
      refused(cr, u, "r");
    }
    // Write mode is refused even for the shared file itself.
    refused(cr, uri, "w");
  }

  /**
   * The open must throw FileNotFoundException; any returned descriptor fails the test.
   */
  private static void refused(ContentResolver cr, Uri u, String mode) throws IOException {
    try (ParcelFileDescriptor fd = cr.openFileDescriptor(u, mode)) {
      throw new AssertionError(u + " " + mode);
    } catch (FileNotFoundException expected) {
    }
  }

  /** Update commits a session; the installer's statuses reach UpdateReceiver and the page. */
  @Test public void updateCommitsSessionAndReportsOutcome() throws Exception {
    MainActivity.Bridge page = bridge();
    // A missing package returns false, and the single session counted below shows it leaves no
    // session behind.
    assertFalse(page.update("/app/fehlt.apk"));
    assertTrue(page.update("/app/tikwatch-2.apk"));
    PackageInstaller installer = app().getPackageManager().getPackageInstaller();
    // The session's status receiver is read by field name from Robolectric's shadows, so the test
    // can send the installer's results itself.
    Map<Integer, PackageInstaller.Session> sessions =
        ReflectionHelpers.getField(Shadow.extract(installer), "sessions");
    assertEquals(1, installer.getAllSessions().size());
    IntentSender committed = ReflectionHelpers.getField(
        Shadow.extract(sessions.values().iterator().next()), "statusReceiver");
    // Nothing is recorded yet, so state returns the empty default.
    assertEquals("", page.updateState());

    status(committed, PackageInstaller.STATUS_SUCCESS, null);
    assertEquals("installed", page.updateState());
    // Every status writes the same key, so the aborted status overwrites installed with declined.
    status(committed, PackageInstaller.STATUS_FAILURE_ABORTED, null);
    assertEquals("declined", page.updateState());
    // The package-replaced broadcast alone records installed again.
    app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app(), UpdateReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("installed", page.updateState());

    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    shadowOf(app()).clearNextStartedActivities();
    // Updater.foreground is static. With it false, a pending-user-action status starts nothing;
    // with it true, the confirmation intent is started.
    Updater.foreground = false;
    status(committed, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertNull(shadowOf(app()).getNextStartedActivity());
    Updater.foreground = true;
    status(committed, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertEquals(confirm.getAction(), shadowOf(app()).getNextStartedActivity().getAction());
  }

  /** What the installer sends through the committed IntentSender. */
  private static void status(IntentSender committed, int st, Intent confirm) throws Exception {
    // The fill-in carries what the installer attaches: EXTRA_STATUS and, for a pending action, the
    // confirmation in EXTRA_INTENT. Updater's FLAG_MUTABLE lets these merge into the sent intent.
    Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, st);
    if (confirm != null) fill.putExtra(Intent.EXTRA_INTENT, confirm);
    // The broadcast reaches UpdateReceiver through the main looper, so idle runs it before the
    // state is read.
    committed.sendIntent(app(), 0, fill, null, null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The system's "media" provider for the test: a row per insert, its bytes in a file. */
  public static class Media extends ContentProvider {
    /**
     * Insertion order is kept, so the first key and value belong to the first insert.
     */
    final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private long next;

    /**
     * The file is named after the row's id with the media- prefix that the abort check counts.
     */
    File file(Uri item) {
      return new File(getContext().getCacheDir(), "media-" + item.getLastPathSegment());
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

    @Override public Uri insert(Uri uri, ContentValues v) {
      // Ids start at 1 and grow by one per insert within this provider instance.
      Uri item = ContentUris.withAppendedId(uri, ++next);
      rows.put(item, new ContentValues(v));
      return item;
    }

    @Override public int update(Uri item, ContentValues v, String s, String[] a) {
      // Merges the new values into the stored row, so a later IS_PENDING change keeps name and
      // type.
      rows.get(item).putAll(v);
      return 1;
    }

    @Override public int delete(Uri item, String s, String[] a) {
      // Removes the bytes along with the row; returns 0 when no row was there.
      file(item).delete();
      return rows.remove(item) == null ? 0 : 1;
    }

    @Override public ParcelFileDescriptor openFile(Uri item, String mode) throws FileNotFoundException {
      // Opens the item's cache file in the caller's mode, so writes land where file() reads back.
      return ParcelFileDescriptor.open(file(item), ParcelFileDescriptor.parseMode(mode));
    }
  }
}
