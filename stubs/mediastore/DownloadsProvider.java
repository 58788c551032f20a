/*
 * Stand-in for the device's MediaStore provider, which Robolectric lacks: keeps the files inserted
 * into Downloads (MediaStore.Downloads.EXTERNAL_CONTENT_URI) in the public Downloads folder, named
 * by DISPLAY_NAME with " (n)" added when taken, opens them by their content uri, and deletes them.
 * The start and the tests register it under the media authority.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadsProvider extends ContentProvider {
    private final Map<Long, File> files = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++) {
            int dot = name.lastIndexOf('.');
            file = new File(dir, dot < 0 ? name + " (" + i + ")" : name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        try {
            if (!dir.mkdirs() && !dir.isDirectory() || !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        long id = files.size() + 1;
        files.put(id, file);
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(ContentUris.parseId(uri));
        if (file == null) {
            throw new FileNotFoundException("No download " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return files.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = files.remove(ContentUris.parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
