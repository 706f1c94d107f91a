/*
 * Serves a temporary folder through the document-provider calls that a folder picker's tree Uri
 * leads to. query lists a folder's children or describes one document, and openFile opens a file
 * for reading. Document ids are paths relative to the static root, which a test sets before
 * registering the provider; insert, delete and update change nothing.
 */
package io.github.ixlavan.ge3port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

/** Test helper: a document tree over a folder, as the system's folder picker hands one. */
public class FolderProvider extends ContentProvider {
    /**
     * Must match the authority the test registers the provider under.
     */
    static final String AUTHORITY = "io.github.ixlavan.ge3port.test.folders";
    /**
     * Set by the test before use; every document id is resolved against it.
     */
    static File root;

    /** The tree Uri of a folder under root. */
    static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
    }

    /** The Uri of a document under root. */
    static Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
        // For a children Uri this is the parent's id; children get that id plus "/" and their
        // name, so ids stay relative paths such as picked/Switch.
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(columns);
        // A children Uri lists the folder; a document Uri answers for the document itself.
        boolean children = uri.getLastPathSegment().equals("children");
        File[] kids = children ? new File(root, id).listFiles() : new File[] {new File(root, id)};
        for (File k : kids) {
            Object[] row = new Object[columns.length];
            // Only the id, display name and mime type columns are filled; any other requested
            // column stays null.
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(Document.COLUMN_DOCUMENT_ID)) row[i] = children ? id + "/" + k.getName() : id;
                else if (columns[i].equals(Document.COLUMN_DISPLAY_NAME)) row[i] = k.getName(); // = OpenableColumns
                else if (columns[i].equals(Document.COLUMN_MIME_TYPE))
                    row[i] = k.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Callers get mime types from query's COLUMN_MIME_TYPE instead.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
