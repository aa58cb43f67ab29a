/*
 * Checks the read-only photo provider at the app.ps.sayare.photos authority through the
 * application's ContentResolver. photo builds a content URI from a file name. The tests query that
 * URI's metadata and type, open it and compare its bytes with the asset of the same name, and
 * confirm that insert, delete and update leave the provider unchanged.
 */
package app.ps.sayare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    Application app = RuntimeEnvironment.getApplication();
    ContentResolver resolver = app.getContentResolver();

    static Uri photo(String name) { return Uri.parse("content://app.ps.sayare.photos/" + name); }

    @Test public void queryNamesThePhotoAndTypeIsJpeg() {
        // Only DISPLAY_NAME and SIZE are checked: the name gains a Sayare- prefix, and SIZE is
        // null rather than a byte count.
        try (Cursor cursor = resolver.query(photo("3.jpg"), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Sayare-3.jpg",
                    cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertTrue(cursor.isNull(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", resolver.getType(photo("3.jpg")));
    }

    @Test public void openHandsBackTheAssetReadOnly() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("5.jpg")) { asset = in.readAllBytes(); }
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(photo("5.jpg"), "r")) {
            // The descriptor's contents must equal the asset file of the same name byte for byte.
            assertArrayEquals(asset, new FileInputStream(fd.getFileDescriptor()).readAllBytes());
            // Writing through a descriptor opened with mode r must fail.
            assertThrows(IOException.class,
                    () -> new FileOutputStream(fd.getFileDescriptor()).write(1));
            // Others opening the same photo meanwhile leave this reader's copy whole.
            FileChannel first = new FileInputStream(fd.getFileDescriptor()).getChannel();
            AtomicInteger shortest = new AtomicInteger(asset.length);
            AtomicBoolean opening = new AtomicBoolean(true);
            // While this thread reads, the main thread opens and closes the same photo 500 times;
            // positional reads from offset 0 leave the channel position untouched, so every read
            // sees the file from its start.
            Thread reader = new Thread(() -> {
                try {
                    while (opening.get())
                        shortest.accumulateAndGet(first.read(ByteBuffer.allocate(1024), 0), Math::min);
                } catch (IOException e) { shortest.set(-2); }
            });
            reader.start();
            for (int i = 0; i < 500; i++) resolver.openFileDescriptor(photo("5.jpg"), "r").close();
            opening.set(false);
            // Clearing the flag and joining ends the reader, so shortest holds its final value
            // before it is checked.
            reader.join();
            assertEquals(asset.length, shortest.get());
        }
        // A name with no matching asset, a writable mode and a URI with no path all fail to open.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(photo("8.jpg"), "r"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(photo("5.jpg"), "rw"));
        assertThrows(FileNotFoundException.class,
                () -> resolver.openFileDescriptor(Uri.parse("content://app.ps.sayare.photos"), "r"));
    }

    @Test public void writesChangeNothing() {
        // The provider reports nothing inserted, deleted or updated.
        assertNull(resolver.insert(photo("1.jpg"), new ContentValues()));
        assertEquals(0, resolver.delete(photo("1.jpg"), null, null));
        assertEquals(0, resolver.update(photo("1.jpg"), new ContentValues(), null, null));
    }
}
