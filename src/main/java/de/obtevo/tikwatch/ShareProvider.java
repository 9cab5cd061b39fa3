/*
 * Gives other apps read access to files in the share cache folder by name. uriFor turns a file
 * into a URI under AUTHORITY, and resolve maps an incoming URI back to an existing plain file in
 * that folder after checking its name. openFile and query both go through resolve, while insert,
 * delete and update do nothing.
 */
package de.obtevo.tikwatch;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Reicht Dateien aus dem Cache-Ordner "share" read-only als content:// an andere Apps weiter. */
public final class ShareProvider extends ContentProvider {

  /**
   * uriFor writes this authority into every URI it hands out.
   */
  static final String AUTHORITY = "de.obtevo.tikwatch.share";

  static File dir(Context c) {
    File d = new File(c.getCacheDir(), "share");
    // The folder is created on demand, so callers can write into the returned directory directly.
    if (!d.isDirectory()) d.mkdirs();
    return d;
  }

  static Uri uriFor(File f) {
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
        .authority(AUTHORITY).appendPath(f.getName()).build();
  }

  /** Nur direkt im Ordner, ohne ".." und ohne verstecktes – der Name kommt von aussen. */
  static File resolve(Context c, Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // The character set excludes slashes, and the leading-dot test rejects ".", ".." and hidden
    // names.
    if (name == null || !name.matches("[A-Za-z0-9._-]{1,120}") || name.startsWith("."))
      throw new FileNotFoundException();
    File f = new File(dir(c), name);
    // Directories and missing files are refused.
    if (!f.isFile()) throw new FileNotFoundException();
    return f;
  }

  @Override public boolean onCreate() { return true; }

  /**
   * Every file is reported as MP4, whatever its content.
   */
  @Override public String getType(Uri uri) { return "video/mp4"; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Only mode "r" is accepted; "w" or "rw" fail as not found.
    if (!"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(resolve(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /** Liefert nur Name und Groesse der Datei. */
  @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
    try {
      File f = resolve(getContext(), uri);
      MatrixCursor c = new MatrixCursor(
          new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
      c.addRow(new Object[] { f.getName(), f.length() });
      return c;
    } catch (FileNotFoundException e) {
      // Unknown or rejected names give a null cursor instead of an exception.
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues v) { return null; }
  @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
