/*
 * Exposes bundled JPEG assets to other apps as read-only files. query answers with a single row in
 * which only the display name is filled. openFile checks the requested name, copies the matching
 * asset into the cache directory under a lock, and hands back a read-only descriptor to that copy.
 * Insert, delete and update change nothing.
 */
package app.ps.sayare;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Serves the bundled JPEG assets through a content URI.
public class Photos extends ContentProvider {
    public boolean onCreate() { return true; }

    public String getType(Uri uri) { return "image/jpeg"; }

    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String sortOrder) {
        // With no projection, the default columns are name and size, but size is still returned as
        // null because only DISPLAY_NAME receives a value; a URI ending in "3.jpg" yields
        // "Sayare-3.jpg".
        String[] cols = projection != null ? projection
                                           : new String[]{OpenableColumns.DISPLAY_NAME,
                                                          OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(cols);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String col : cols) {
            row.add(OpenableColumns.DISPLAY_NAME.equals(col) ? "Sayare-" + uri.getLastPathSegment()
                                                             : null);
        }
        return cursor;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String asset = uri.getLastPathSegment();
        // Only mode "r" and a last segment of exactly one digit 0–7 followed by ".jpg" pass, so
        // "8.jpg" or "rw" fail and the cache file name always equals the asset name.
        if (!"r".equals(mode) || asset == null || !asset.matches("[0-7]\\.jpg"))
            throw new FileNotFoundException();
        // Copy the asset to the cache dir so it can be opened as a plain file.
        File cached = new File(getContext().getCacheDir(), asset);
        // The lock stops two callers from writing the same cache file at once; any failure while
        // opening or copying surfaces as FileNotFoundException. The copy is renamed into place, so
        // a caller still reading an earlier copy keeps a whole file.
        File part = new File(cached.getPath() + ".part");
        synchronized (this) {
            try (InputStream in = getContext().getAssets().open(asset);
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                throw new FileNotFoundException();
            }
            if (!part.renameTo(cached)) throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public Uri insert(Uri uri, ContentValues values) { return null; }

    public int delete(Uri uri, String selection, String[] args) { return 0; }

    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
