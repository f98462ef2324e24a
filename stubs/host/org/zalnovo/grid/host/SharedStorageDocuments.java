/*
 * Stand-in for the system's documents provider of shared storage (authority
 * com.android.externalstorage.documents), which Robolectric does not have. It serves a folder on
 * disk as the primary volume: document ids are "primary:" and a path inside that folder, as on a
 * device. It lists a folder's children and opens a document for reading, the two things the app's
 * import asks of a picked folder, for tree URIs as DocumentsContract builds them.
 */
package org.zalnovo.grid.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.android.controller.ContentProviderController;

public final class SharedStorageDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String VOLUME = "primary:";

    private final File root;

    private SharedStorageDocuments(File root) {
        this.root = root;
    }

    /** Serves {@code root} as shared storage under the system's authority, as the host's part. */
    public static void register(File root) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        ContentProviderController.of(new SharedStorageDocuments(root)).create(info);
    }

    /** The document id of a file or folder under the served folder. */
    public static String documentId(File root, File file) {
        String path = root.toPath().relativize(file.toPath()).toString();
        return VOLUME + path;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(VOLUME)) throw new FileNotFoundException(documentId);
        File file = new File(root, documentId.substring(VOLUME.length()));
        if (!file.exists()) throw new FileNotFoundException(documentId);
        return file;
    }

    /** The children of the document that a children URI names. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!"children".equals(uri.getLastPathSegment())) {
            throw new UnsupportedOperationException("not used by the app: " + uri);
        }
        String parent = DocumentsContract.getDocumentId(uri);
        File[] children;
        try {
            children = file(parent).listFiles();
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        if (children == null) return cursor;
        String prefix = parent.endsWith(":") ? parent : parent + "/";
        for (File child : children) {
            boolean folder = child.isDirectory();
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, prefix + child.getName())
                    .add(Document.COLUMN_DISPLAY_NAME, child.getName())
                    .add(Document.COLUMN_MIME_TYPE, folder ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, folder ? null : child.length());
        }
        return cursor;
    }

    /** A document, opened for reading. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }
}
