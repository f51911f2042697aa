/*
 * Serves the update APK cached by the updater to other apps through a content URI. getUpdateUri
 * builds the URI, openFile hands back a read-only descriptor, and query reports the display name
 * and size. All three work from the same cacheDir/updates/update.apk path that
 * MainActivity.onResume checks. Writes are not supported.
 */
package tv.dgk.player.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Serves the cached update APK read-only under the <package>.update authority.
public final class UpdateProvider extends ContentProvider {

    private static final String ROOT = "updates";
    private static final String FILE_NAME = "update.apk";
    private static final String MIME = "application/vnd.android.package-archive";

    public static Uri getUpdateUri(MainActivity activity) {
        return new Uri.Builder()
                .scheme("content")
                .authority(activity.getPackageName() + ".update")
                .appendPath(FILE_NAME)
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must be exactly "r", and only the last path segment is checked, so any earlier
        // segments are accepted.
        if (!"r".equals(mode) || !FILE_NAME.equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException();
        }
        File file = new File(new File(getContext().getCacheDir(), ROOT), FILE_NAME);
        if (!file.isFile()) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = new File(new File(getContext().getCacheDir(), ROOT), FILE_NAME);
        // Projection, selection and order are ignored; when no file is cached, the cursor has the
        // columns but no rows.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        if (file.isFile()) {
            cursor.addRow(new Object[] { "DGK-TV.apk", file.length() });
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
