/*
 * Streams a download to storage piece by piece, so the whole file never has to sit in memory at
 * once. begin() validates the name and MIME type, creates the target (a pending MediaStore
 * Downloads entry or a file in the app's own download folder) and files a Job under a random ID.
 * chunk() decodes Base64 and appends it, end() closes and publishes the result, and abort() or any
 * failure goes through cleanup(), which removes the partial target. The Job map is shared state,
 * and every entry point is synchronized on the instance to guard it.
 */
package de.obtevo.tikwatch;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Speichert Download-Bytes nach und nach, statt die ganze Datei im
 * Arbeitsspeicher zusammenzubauen.
 *
 *  - ab Android 10 (wenn gewünscht) über MediaStore in den öffentlichen
 *    Download-Ordner,
 *  - sonst in den Download-Ordner der App (getExternalFilesDir).
 *
 * Geht etwas schief, verschwindet die angefangene Datei wieder, damit nie eine
 * halbe Datei im Ordner liegen bleibt.
 */
final class Downloads {

    /** Obergrenze für einen einzelnen Download (4 GiB). Darüber bricht [chunk] den Auftrag ab. */
    static final long MAX_BYTES = 4L * 1024 * 1024 * 1024;

    /**
     * One open download. Exactly one of item and file is non-null, and cleanup() uses that to pick
     * delete() on the entry or on the file.
     */
    static final class Job {
        final String name;
        final OutputStream out;
        /** MediaStore-Eintrag; null, wenn direkt in eine Datei geschrieben wird. */
        final Uri item;
        /** Datei im App-eigenen Ordner; null, wenn über MediaStore geschrieben wird. */
        final File file;
        /**
         * Total of the decoded bytes for this job, counted before each write so that the MAX_BYTES
         * check sees the size the file would reach.
         */
        long written;

        Job(String name, OutputStream out, Uri item, File file) {
            this.name = name;
            this.out = out;
            this.item = item;
            this.file = file;
        }
    }

    private final Context ctx;
    private final boolean mediaStore;
    /**
     * Open jobs keyed by UUID string. A job leaves the map in end() or abort(), so a stale or
     * repeated ID finds nothing there and is ignored.
     */
    private final Map<String, Job> jobs = new HashMap<>();

    /** useMediaStore wirkt nur ab Android 10; davor wird immer direkt in eine Datei geschrieben. */
    Downloads(Context ctx, boolean useMediaStore) {
        this.ctx = ctx.getApplicationContext();
        // If this is false on Android 10 and up, the app-folder path is used even there.
        this.mediaStore = useMediaStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * MediaStore is used by default wherever the platform offers it.
     */
    Downloads(Context ctx) {
        this(ctx, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    /**
     * Legt das Ziel an, öffnet die Ausgabe und liefert eine Auftrags-ID zurück.
     * Wirft IOException bei zu vielen offenen Aufträgen, gesperrtem Dateityp
     * oder fehlendem Speicher.
     */
    synchronized String begin(String filename, String mime) throws IOException {
        // Höchstens vier offene Aufträge gleichzeitig.
        if (jobs.size() >= 4) throw new IOException("zu viele gleichzeitig");
        // Nur der reine Typ, ohne Parameter wie "; charset=...".
        if (mime != null && !mime.isEmpty()) {
            // For example, "video/mp4; codecs=x" becomes "video/mp4".
            mime = mime.split(";")[0].trim();
        } else {
            mime = "application/octet-stream";
        }
        // The name is adjusted before the block check so that the check sees the final name, and
        // that same name is later returned by end().
        filename = MainActivity.safeName(filename, mime);
        if (MainActivity.isBlockedDownload(filename, mime)) {
            throw new IOException("Dateityp nicht erlaubt");
        }
        Job job;
        if (mediaStore) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // Bis hier pending=1, damit andere Apps die unfertige Datei nicht
            // anfassen. end() setzt es auf 0, abort() löscht den ganzen Eintrag.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver cr = ctx.getContentResolver();
            // The entry is created pending, so its name is reserved before any bytes arrive.
            Uri item = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (item == null) throw new IOException("insert");
            OutputStream out;
            try {
                out = cr.openOutputStream(item);
            } catch (IOException | RuntimeException e) {
                cr.delete(item, null, null);
                throw e;
            }
            if (out == null) {
                // The entry already exists at this point, so it is deleted here rather than left
                // empty and pending.
                cr.delete(item, null, null);
                throw new IOException("stream");
            }
            job = new Job(filename, out, item, null);
        } else {
            File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) throw new IOException("kein Speicher");
            File file = new File(dir, filename);
            // The FileOutputStream constructor may throw here, and in that case nothing is put
            // into jobs.
            job = new Job(filename, new FileOutputStream(file), null, file);
        }
        String id = UUID.randomUUID().toString();
        jobs.put(id, job);
        return id;
    }

    /**
     * Hängt ein Base64-Paket an. Ein Fehler räumt den ganzen Auftrag weg.
     * Wird der {@link #MAX_BYTES} überschritten, endet der Auftrag ebenfalls —
     * die angefangene Datei verschwindet wieder. Ergebnis: false.
     */
    synchronized boolean chunk(String id, String base64) {
        Job job = jobs.get(id);
        if (job == null || base64 == null) return false;
        try {
            // Malformed input throws IllegalArgumentException, which the catch below turns into an
            // abort.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            job.written += bytes.length;
            // For example, if 4 GiB minus 10 bytes have been written and a 20-byte chunk arrives,
            // the total exceeds the limit, the job is aborted and those bytes are never written.
            if (job.written > MAX_BYTES) {
                abort(id);
                return false;
            }
            job.out.write(bytes);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            abort(id);
            return false;
        }
    }

    /** Schließt, macht die Datei sichtbar und liefert den Dateinamen. null bei Fehler. */
    synchronized String end(String id) {
        // The job is removed from the map before it is closed, so a chunk() or end() that comes
        // later with the same ID returns false or null.
        Job job = jobs.remove(id);
        if (job == null) return null;
        try {
            job.out.close();
            if (job.item != null) {
                ContentValues done = new ContentValues();
                // Clearing IS_PENDING is what makes the finished entry visible to other apps.
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                ctx.getContentResolver().update(job.item, done, null, null);
            }
            return job.name;
        } catch (IOException e) {
            // If close fails, the data may be incomplete, so the partial target is deleted instead
            // of published.
            cleanup(job);
            return null;
        }
    }

    synchronized void abort(String id) {
        Job job = jobs.remove(id);
        if (job != null) cleanup(job);
    }

    /**
     * Always called with the job already out of the map, from inside a synchronized method.
     */
    private void cleanup(Job job) {
        // A failed close is ignored so that deletion is still attempted.
        try { job.out.close(); } catch (IOException ignored) {}
        if (job.item != null) {
            ctx.getContentResolver().delete(job.item, null, null);
        }
        // Unfertige Datei darf nicht liegen bleiben.
        if (job.file != null && !job.file.delete()) job.file.deleteOnExit();
    }
}
