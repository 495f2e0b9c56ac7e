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
    public final File file(Uri uri) { return new File(new File(getContext().getCacheDir(), "captures"), uri.getLastPathSegment()); }

    @Override public final boolean onCreate() { return true; }

    @Override public final String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
        return cursor;
    }

    @Override public final Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public final int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
