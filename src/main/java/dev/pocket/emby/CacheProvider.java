package dev.pocket.emby;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CacheProvider extends ContentProvider {
    public boolean onCreate() { return true; }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            File root = Store.root(getContext()).getCanonicalFile();
            File file = new File(root, uri.getPath()).getCanonicalFile();
            // Adding the separator stops a sibling folder that shares the prefix, such as "cache2"
            // next to "cache", from passing. Canonical paths also collapse ".." segments.
            if (!file.getPath().startsWith(root.getPath() + File.separator)
                    || !file.isFile() || file.getName().endsWith(".part")
                    || file.getName().endsWith(".resume")) throw new IOException();
            return file;
        } catch (Exception error) { throw new FileNotFoundException(); }
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", including "rw", is refused.
        if (!mode.equals("r")) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public String getType(Uri uri) {
        String path = uri.getPath();
        if (path.endsWith(".srt")) return "application/x-subrip";
        if (path.endsWith(".ass")) return "text/x-ssa";
        if (path.endsWith(".mkv")) return "video/x-matroska";
        if (path.endsWith(".mp4")) return "video/mp4";
        // Any other extension gets the generic video type.
        return "video/*";
    }

    public Cursor query(Uri uri, String[] columns, String selection,
            String[] arguments, String order) {
        try {
            File file = file(uri);
            // Without requested columns it returns the name and size.
            if (columns == null) columns = new String[] {"_display_name", "_size"};
            MatrixCursor cursor = new MatrixCursor(columns); Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals("_display_name") ? file.getName()
                        : columns[i].equals("_size") ? file.length() : null;
            cursor.addRow(row); return cursor;
        } catch (Exception error) { return null; }
    }

    public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }

    /**
     * Each of folder and name becomes one encoded path segment.
     */
    static Uri uri(String folder, String name) {
        return new Uri.Builder().scheme("content").authority("dev.pocket.emby.files")
                .appendPath(folder).appendPath(name).build();
    }
}
