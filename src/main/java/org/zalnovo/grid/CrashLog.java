/*
 * Saves crash reports as text files in an app folder under Downloads through MediaStore, removing
 * older reports so the folder holds at most KEEP of them. write is the entry point: create first
 * calls prune, then builds a name with fileName, inserts a MediaStore row and opens it for
 * writing; write fills it and closes the descriptor. Every failure along the way produces null or
 * a log line rather than an exception, so a crash handler can call it without extra guarding.
 */
package org.zalnovo.grid;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes crash log files to a folder in the user-visible Downloads tree through
 * MediaStore and prunes older logs in that folder before each new one.
 */
final class CrashLog {
  /** The app's own folder under Downloads. */
  static final String FOLDER = Environment.DIRECTORY_DOWNLOADS + "/GRID-Reassembly/";
  /** Upper bound on logs kept in the folder, counting the one about to be created. */
  static final int KEEP = 10;
  /**
   * ErrorActivity's fallback text points users to logcat with this tag.
   */
  private static final String TAG = "grid";

  private CrashLog() {}

  /**
   * The file name: the prefix, a UTC timestamp, and the build revision (reduced
   * to letters, digits and '-', or "unversioned" when nothing is left).
   */
  static String fileName(String prefix, long epochMillis, String revision) {
    // Locale.ROOT and UTC make the digits independent of device locale and zone: eight date
    // digits, "T", six time digits, "Z".
    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    // For example revision "rev 1.2" becomes "rev12", while null or "!!" reduce to empty and
    // become "unversioned".
    String rev = revision == null ? "" : revision.replaceAll("[^0-9A-Za-z-]", "");
    return prefix + "-" + fmt.format(new Date(epochMillis)) + "-" + (rev.isEmpty() ? "unversioned" : rev) + ".txt";
  }

  /** An open Downloads/GRID-Reassembly file; callers own (and must close) the descriptor. */
  static final class LogFile {
    final ParcelFileDescriptor descriptor;
    /** Human-facing location (the dialog text); not the API path. */
    final String shownPath;

    LogFile(ParcelFileDescriptor descriptor, String shownPath) {
      this.descriptor = descriptor;
      this.shownPath = shownPath;
    }
  }

  /**
   * Creates a new log in Downloads (pruning old logs first) and returns it open
   * for writing. Null on any failure.
   */
  static LogFile create(Context context, String prefix) {
    try {
      // Pruning before the insert leaves room for the new file within the KEEP limit.
      prune(context);
      String name = fileName(prefix, System.currentTimeMillis(), BuildConfig.GRID_REVISION);
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, name);
      values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
      // RELATIVE_PATH places the entry in the same folder that prune queries.
      values.put(MediaStore.Downloads.RELATIVE_PATH, FOLDER);
      ContentResolver resolver = context.getContentResolver();
      Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      // A null URI means MediaStore created no entry, so there is nothing to open.
      if (uri == null) {
        Log.e(TAG, "log file: MediaStore insert returned null");
        return null;
      }
      ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
      if (pfd == null) return null;
      // Report the name Android actually assigned (it may differ from the requested one).
      try (Cursor cursor = resolver.query(
          uri, new String[] {MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
      }
      // shownPath joins the folder and the assigned name for display only.
      return new LogFile(pfd, FOLDER + name);
    } catch (Exception e) {
      Log.e(TAG, "log file: " + e);
      return null;
    }
  }

  /** Writes {@code text} to a new log file; returns its path for display, or null. */
  static String write(Context context, String prefix, String text) {
    LogFile file = create(context, prefix);
    if (file == null) return null;
    // The stream wraps the descriptor's FileDescriptor; the descriptor itself is closed separately
    // in the finally block.
    try (FileOutputStream out = new FileOutputStream(file.descriptor.getFileDescriptor())) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.e(TAG, "log file: " + e);
    } finally {
      try {
        file.descriptor.close();
      } catch (IOException ignored) {}
    }
    // The path is returned even when writing failed, because the file entry was already created.
    return file.shownPath;
  }

  /** Deletes all but the newest {@code KEEP - 1} files in the folder, leaving room for a new one. */
  private static void prune(Context context) {
    ContentResolver resolver = context.getContentResolver();
    List<Uri> stale = new ArrayList<>();
    // relative_path selects the files in this app's folder, newest first.
    try (Cursor cursor = resolver.query(
        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Downloads._ID},
        MediaStore.Downloads.RELATIVE_PATH + "=?",
        new String[] {FOLDER},
        MediaStore.Downloads.DATE_ADDED + " DESC")) {
      // A null cursor skips pruning entirely; create still goes on to make a new file.
      if (cursor == null) return;
      int index = 0;
      while (cursor.moveToNext()) {
        // With KEEP 10, the nine newest rows survive and the tenth onward are marked; 12 existing
        // logs lose 3, and create then adds one to make 10.
        if (++index >= KEEP) {
          stale.add(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
        }
      }
    }
    // Deletes run after the cursor is closed, each in its own try, so one failure does not stop
    // the rest.
    for (Uri uri : stale) {
      try {
        resolver.delete(uri, null, null);
      } catch (Exception e) {
        Log.w(TAG, "log file prune: " + e); // pruning is best-effort
      }
    }
  }
}
