package org.zalnovo.grid;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage Access Framework tree ({@link GridImporter.Tree} backend): reads a folder picked in the
 * system file picker. Access to the picked tree can be lost, so a failed listing or open surfaces
 * as an IOException asking to pick the folder again. Listing is per folder, using the
 * DocumentsContract child-document queries.
 */
final class SafTree implements GridImporter.Tree {

    /**
     * This order fixes the cursor indexes 0 to 3 that children() reads.
     */
    private static final String[] COLUMNS = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE,
    };

    private final ContentResolver resolver;
    private final Uri tree;

    SafTree(ContentResolver resolver, Uri treeUri) {
        this.resolver = resolver;
        this.tree = treeUri;
    }

    @Override
    public GridImporter.Node root() {
        String docId = DocumentsContract.getTreeDocumentId(tree);
        // The root has no display name and an unknown size (-1). Its id comes from the picked tree
        // URI.
        return new GridImporter.Node(docId, "", true, -1);
    }

    @Override
    public List<GridImporter.Node> children(GridImporter.Node node) throws IOException {
        // Child URIs are built under the tree, so the grant on the picked folder covers every
        // descendant.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, node.id);
        List<GridImporter.Node> out = new ArrayList<>();
        // The cursor is closed even when listing throws.
        try (Cursor c = resolver.query(childrenUri, COLUMNS, null, null, null)) {
            // A null cursor means the provider could not list this folder.
            if (c == null) throw new IOException("cannot list " + node.name);
            while (c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                // Every MIME type except the directory type counts as a file.
                boolean dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                // A missing size becomes -1, the same "unknown" value the root uses.
                long size = c.isNull(3) ? -1 : c.getLong(3);
                out.add(new GridImporter.Node(id, name, dir, size));
            }
        } catch (SecurityException e) {
            // Access to the picked tree is no longer granted.
            throw new IOException("no access to the picked folder; pick it again", e);
        }
        return out;
    }

    @Override
    public InputStream open(GridImporter.Node node) throws IOException {
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, node.id);
        InputStream in;
        try {
            in = resolver.openInputStream(docUri);
        } catch (SecurityException e) {
            throw new IOException("no access to " + node.name + "; pick the folder again", e);
        }
        // A null stream from the resolver is reported as a missing file rather than returned.
        if (in == null) throw new FileNotFoundException(node.name);
        return in;
    }
}
