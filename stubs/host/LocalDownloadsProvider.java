/*
 * Stand-in for the media store's Downloads, which is the host's: insert makes an entry named by
 * DISPLAY_NAME in a local folder, update keeps its values, and open and delete act on its file.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class LocalDownloadsProvider extends ContentProvider {
    public static File folder = new File("target/downloads");
    private final Map<Long, File> files = new HashMap<>();
    private final Map<Long, ContentValues> values = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues meta) {
        long id = files.size() + 1;
        folder.mkdirs();
        files.put(id, new File(folder, meta.getAsString(MediaStore.Downloads.DISPLAY_NAME)));
        values.put(id, new ContentValues(meta));
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Only stores the values, whereas the media store acts on some of them, such as publishing an
     * item when IS_PENDING becomes 0.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues meta, String selection, String[] args) {
        ContentValues v = values.get(ContentUris.parseId(uri));
        if (v == null) return 0;
        v.putAll(meta);
        return 1;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = files.get(ContentUris.parseId(uri));
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        File f = files.remove(ContentUris.parseId(uri));
        return f != null && f.delete() ? 1 : 0;
    }

    /**
     * Returns null, where the media store answers with a cursor of matching rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
