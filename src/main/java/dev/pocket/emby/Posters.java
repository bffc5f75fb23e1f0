/*
 * Loads item poster images into ImageViews through two caches. The memory cache is checked first
 * on the calling thread; on a miss, a pool thread tries a disk file named by the SHA-256 of the
 * cache key, then downloads, decodes and stores the image. The result is shown on the main thread
 * only if the view's tag still matches, which keeps recycled views from showing an older request's
 * image.
 */
package dev.pocket.emby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Poster loader with a memory cache and a size-bounded disk cache.
final class Posters {
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The 12 MiB limit is measured in decoded bitmap bytes, not in entry count.
     */
    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    static void load(Context context, Api api, JSONObject item, ImageView view) {
        String id = item.optString("Id");
        String tag = item.optJSONObject("ImageTags") == null ? "" : item.optJSONObject("ImageTags").optString("Primary");
        if (id.isEmpty()) return;
        // Server, user, item id and image tag together; a changed tag produces a new key and so a
        // fresh download.
        String key = api.base + "|" + api.user + "|" + id + "|" + tag;
        // Marks the latest request for this view; checked before the bitmap is set.
        view.setTag(key);
        Bitmap hot = memory.get(key);
        if (hot != null) { view.setImageBitmap(hot); return; }
        Context app = context.getApplicationContext();
        pool.submit(() -> {
            try {
                StringBuilder digest = new StringBuilder();
                // 32 digest bytes become 64 hex characters, giving a fixed-length file name for
                // any key.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")))
                    digest.append(String.format("%02x", b));
                File dir = new File(app.getCacheDir(), "posters");
                dir.mkdirs();
                File file = new File(dir, digest + ".jpg");
                // If the file exists but cannot be decoded, bitmap stays null and the image is
                // downloaded again.
                Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
                if (bitmap == null) {
                    HttpURLConnection c = Transfer.open(api.base + "/Items/" + Api.enc(id)
                            + "/Images/Primary?maxWidth=420&quality=80"
                            + (tag.isEmpty() ? "" : "&tag=" + Api.enc(tag)), api.token, Collections.emptyMap());
                    try {
                        // A return here still runs the finally block, so the connection is always
                        // disconnected and the view keeps its current image.
                        if (c.getResponseCode() != 200) return;
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        try (InputStream input = c.getInputStream()) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = input.read(buffer)) != -1;) {
                                bytes.write(buffer, 0, n);
                                // Responses over 3 MiB are dropped without being shown or cached.
                                if (bytes.size() > 3 * 1024 * 1024) return;
                            }
                        }
                        byte[] encoded = bytes.toByteArray();
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // This pass reads only the dimensions and allocates no pixels.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                        BitmapFactory.Options sample = new BitmapFactory.Options();
                        // The sample size starts at 0 and goes to 2, 4, 8 until the image fits
                        // 1000 x 1500; for 2400 x 3600, 1 and 2 are too large and 4 gives 600 x
                        // 900.
                        while (bounds.outWidth / Math.max(1, sample.inSampleSize) > 1000
                                || bounds.outHeight / Math.max(1, sample.inSampleSize) > 1500) {
                            sample.inSampleSize = sample.inSampleSize == 0 ? 2 : sample.inSampleSize * 2;
                        }
                        bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, sample);
                        if (bitmap != null) {
                            // Trimming runs before the write, so the new file is not counted or
                            // deleted.
                            trim(dir);
                            try (FileOutputStream saved = new FileOutputStream(file)) {
                                // The original downloaded bytes are saved, not the down-sampled
                                // bitmap.
                                saved.write(encoded);
                            }
                        }
                    } finally { c.disconnect(); }
                }
                if (bitmap != null) {
                    memory.put(key, bitmap);
                    Bitmap shown = bitmap;
                    main.post(() -> { if (key.equals(view.getTag())) view.setImageBitmap(shown); });
                }
            } catch (Exception ignored) { }
        });
    }

    /**
     * Synchronized because pool threads share the directory. Once the total reaches 48 MiB, files
     * are deleted oldest first by modification time until it falls below 36 MiB, so a 50 MiB cache
     * loses at least 14 MiB.
     */
    private static synchronized void trim(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File file : files) total += file.length();
        if (total < 48L * 1024 * 1024) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            long size = file.length();
            // Size is subtracted only for files actually deleted, so a failed delete does not
            // count toward the target.
            if (file.delete()) total -= size;
            if (total < 36L * 1024 * 1024) return;
        }
    }
}
