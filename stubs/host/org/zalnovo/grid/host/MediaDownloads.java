/*
 * Stand-in for MediaStore's Downloads collection (authority "media"), which Robolectric does not
 * have. Each inserted file lands under its RELATIVE_PATH in the folder it serves, renamed with
 * " (n)" when the name is taken, as MediaStore does; its rows live in a small SQLite table in that
 * folder. It takes the inserts, opens, queries and deletes that the app's crash logs make.
 */
package org.zalnovo.grid.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Downloads;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.android.controller.ContentProviderController;

public final class MediaDownloads extends ContentProvider {
    private static final String TABLE = "downloads";

    /** The one registered now; a new registration takes its place and closes its rows. */
    private static MediaDownloads registered;

    private final File root;
    private SQLiteDatabase rows;

    private MediaDownloads(File root) {
        this.root = root;
    }

    /** Serves Downloads in {@code root} under MediaStore's authority, as the host's part. */
    public static void register(File root) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        if (registered != null) registered.rows.close();
        registered = new MediaDownloads(root);
        ContentProviderController.of(registered).create(info);
    }

    @Override
    public boolean onCreate() {
        root.mkdirs();
        rows = SQLiteDatabase.openOrCreateDatabase(new File(root, ".downloads.db"), null);
        rows.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + Downloads._ID + " INTEGER PRIMARY KEY, "
                + Downloads.DISPLAY_NAME + " TEXT, " + Downloads.MIME_TYPE + " TEXT, "
                + Downloads.RELATIVE_PATH + " TEXT, " + Downloads.DATE_ADDED + " REAL)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String folder = values.getAsString(Downloads.RELATIVE_PATH);
        File dir = new File(root, folder);
        dir.mkdirs();
        String name = values.getAsString(Downloads.DISPLAY_NAME);
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? "" : name.substring(dot);
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, base + " (" + n + ")" + extension);
        }
        try {
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put(Downloads.DISPLAY_NAME, file.getName());
        row.put(Downloads.RELATIVE_PATH, folder.endsWith("/") ? folder : folder + "/");
        // Seconds, as MediaStore counts them, with the milliseconds kept to order the rows.
        row.put(Downloads.DATE_ADDED, System.currentTimeMillis() / 1000.0);
        return ContentUris.withAppendedId(uri, rows.insert(TABLE, null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (isItem(uri)) {
            selection = Downloads._ID + "=?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        return rows.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = file(uri);
        if (file == null) return 0;
        file.delete();
        return rows.delete(TABLE, Downloads._ID + "=?", new String[] {uri.getLastPathSegment()});
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("[0-9]+");
    }

    /** The file of the row that {@code uri} names, or null. */
    private File file(Uri uri) {
        if (!isItem(uri)) return null;
        try (Cursor c = query(uri, new String[] {Downloads.RELATIVE_PATH, Downloads.DISPLAY_NAME},
                null, null, null)) {
            return c.moveToFirst() ? new File(new File(root, c.getString(0)), c.getString(1)) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }
}
