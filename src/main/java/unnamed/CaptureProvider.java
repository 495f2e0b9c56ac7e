/*
 * Every file access goes through file(uri), which resolves an accepted name under the cache's
 * captures folder. openFile opens that file with the caller's mode, and query reports its display
 * name and length. Insert, delete and update change nothing and return null or 0.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://<package>.capture/<name> from cache/captures: the camera app writes the photo
 * there and the page reads it. Not exported; access comes only from the URI grants.
 */
public final class CaptureProvider extends ContentProvider {
    /** Only the names openCamera makes, so no path leads out of cache/captures. */
    public final File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The whole segment must match, so a name of 32 lowercase hex digits followed by .jpg
        // passes, while ../x.jpg, uppercase hex digits or a .png name throw before any file is
        // touched.
        if (name == null || !name.matches("[a-f0-9]{32}\\.jpg")) throw new FileNotFoundException(uri.toString());
        return new File(new File(getContext().getCacheDir(), "captures"), name);
    }

    @Override public final boolean onCreate() { return true; }

    @Override public final String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "rw" into open flags.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A rejected name gives a null cursor rather than an empty one. A valid name with no file
        // still yields a row, because File.length returns 0 when the file is missing.
        try { cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()}); } catch (FileNotFoundException error) { return null; }
        return cursor;
    }

    @Override public final Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public final int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
