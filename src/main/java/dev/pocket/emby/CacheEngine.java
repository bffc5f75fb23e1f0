/*
 * Holds one range-backed cache per download job key for the whole process. On first use it builds
 * a network source. That source checks that the saved account matches the job, checks the user's
 * playback policy once, resolves a playable address, and opens byte-range requests. It re-resolves
 * the address on 401/403 and keeps the redirected address after a 206. Progress is written to
 * Store with throttling, and a separate routine fetches the job's text subtitles one job at a
 * time.
 */
package dev.pocket.emby;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CacheEngine {
    /**
     * Read and written only inside the synchronized static methods, and entries stay until forget
     * removes them.
     */
    private static final Map<String, RangeCache> caches = new HashMap<>();
    /**
     * A concurrent set, so it can be checked without the class lock.
     */
    private static final Set<String> playing = ConcurrentHashMap.newKeySet();
    private static final Object subtitlesLock = new Object();

    static void playing(String key, boolean active) {
        if (active) playing.add(key);
        else playing.remove(key);
    }

    static boolean playing(String key) { return playing.contains(key); }

    static synchronized void forget(String key) { caches.remove(key); }

    /**
     * Returns the existing cache for the job's key, or builds one. The job must carry key and
     * limit. The base, user, item and source fields are read later inside the source, and expected
     * is optional.
     */
    static synchronized RangeCache get(Context context, JSONObject job) throws Exception {
        Context app = context.getApplicationContext();
        String key = job.getString("key");
        RangeCache existing = caches.get(key);
        if (existing != null) return existing;
        // Single-element arrays let the lambdas update shared state. The resolved address and the
        // last progress time are shared by every range fetch of this cache.
        Api.Playable[] current = {null};
        long[] lastMeta = {0};
        RangeCache.Source source = (start, end) -> {
            try {
                Api api = Api.saved(app);
                // Fetching is refused when another account is logged in or the token is empty.
                if (!api.base.equals(job.getString("base")) || !api.user.equals(job.getString("user"))
                        || api.token.isEmpty())
                    throw new IOException("请登录创建该缓存的账号；已缓存的部分仍可离线播放");
                // The policy check and first resolution run once per cache. A missing Policy
                // object passes, while a disabled user or EnableMediaPlayback set to false fails.
                if (current[0] == null) {
                    JSONObject user = api.request("/Users/" + Api.enc(api.user), null);
                    JSONObject policy = user.optJSONObject("Policy");
                    if (policy != null && (policy.optBoolean("IsDisabled")
                            || !policy.optBoolean("EnableMediaPlayback", true)))
                        throw new IOException("服务器未授予播放权限");
                    current[0] = api.playable(job.getString("item"), job.getString("source"));
                }
                Map<String, String> headers = new HashMap<>();
                // The end offset is inclusive, as in the HTTP Range header.
                headers.put("Range", "bytes=" + start + "-" + end);
                headers.put("User-Agent", app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getString("mediaAgent", Transfer.VLC_AGENT));
                boolean ignoreCert = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getBoolean("ignoreMediaCertificateErrors", false);
                HttpURLConnection connection = Transfer.open(
                        current[0].url, current[0].token, headers, ignoreCert);
                // A 401 or 403 is treated as a stale address: the address is resolved once more
                // and the request retried once, and the second response is returned whatever its
                // status.
                if (connection.getResponseCode() == 401 || connection.getResponseCode() == 403) {
                    connection.disconnect();
                    current[0] = api.playable(job.getString("item"), job.getString("source"));
                    connection = Transfer.open(current[0].url, current[0].token, headers, ignoreCert);
                }
                // Remember the final (possibly redirected) address for later ranges.
                if (connection.getResponseCode() == 206)
                    current[0] = Api.resolveDirect(
                            api.base, api.token, connection.getURL().toString(), false);
                // The open connection is handed to the cache, which reads the range from it.
                return connection;
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                // Other exceptions are wrapped so that callers of the source see only IOException.
                throw new IOException(error.getMessage(), error);
            }
        };
        // The progress callback writes at once when start equals end, recording the job as done.
        // Other updates are dropped if they come within 650 ms of the last write. For example,
        // calls at 0, 400 and 700 ms write at 0 and 700.
        RangeCache cache = new RangeCache(Store.video(app, job), job.optLong("expected", -1),
                job.getLong("limit"), Store.RESERVE, source, (start, end) -> {
                    long time = System.currentTimeMillis();
                    if (time - lastMeta[0] < 650 && start != end) return;
                    lastMeta[0] = time;
                    try {
                        Store.update(app, key, start == end ? "done" : null,
                                start == end ? "缓存完成" : null, start, end);
                    } catch (Exception error) {
                        throw new IOException("无法保存任务进度", error);
                    }
                });
        // Stored under the job key so that later get calls share this cache and its resolved
        // address.
        caches.put(key, cache);
        return cache;
    }

    /**
     * Runs under one lock for all jobs and returns how many subtitle files exist afterwards. It
     * returns 0 when there is no list or the account differs. A pause request is rethrown, while
     * any other failure leaves that subtitle uncounted.
     */
    static int subtitles(Context context, JSONObject job, RangeCache.Stop stop) throws Exception {
        synchronized (subtitlesLock) {
            JSONArray subtitles = job.optJSONArray("subtitles");
            if (subtitles == null) return 0;
            Api api = Api.saved(context);
            if (!api.base.equals(job.optString("base")) || !api.user.equals(job.optString("user")))
                return 0;
            int cached = 0;
            for (int i = 0; i < subtitles.length(); i++) {
                if (stop.stopped()) throw new Transfer.Paused();
                JSONObject subtitle = subtitles.getJSONObject(i);
                // For example, language "pt br", index 3 and format srt give "video.pt_br.3.srt".
                // Any character other than a letter, digit, underscore or hyphen becomes an
                // underscore.
                File output = new File(Store.folder(context, job),
                        "video." + subtitle.optString("language", "und").replaceAll("[^a-zA-Z0-9_-]", "_")
                        + "." + subtitle.getInt("index") + "." + subtitle.getString("format"));
                if (output.isFile()) { cached++; continue; }
                // The file is downloaded to a .part file and renamed, so the final name only ever
                // holds a finished file.
                File partial = new File(output + ".part");
                try {
                    Transfer.download(api.base + "/Videos/" + Api.enc(job.getString("item")) + "/"
                            + Api.enc(job.getString("source")) + "/Subtitles/" + subtitle.getInt("index")
                            + "/Stream." + subtitle.getString("format"), api.token, partial, 32 << 20,
                            -1, Store.RESERVE, new Transfer.Watch() {
                                public void progress(long value, long total) {}
                                public boolean stopped() { return stop.stopped(); }
                            }, context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("mediaAgent",
                                    Transfer.VLC_AGENT),
                                    context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                                    .getBoolean("ignoreMediaCertificateErrors", false));
                    if (!partial.renameTo(output)) throw new IOException("字幕保存失败");
                    new File(partial + ".resume").delete(); cached++;
                } catch (Transfer.Paused error) { throw error; }
                catch (Exception ignored) {}
            }
            return cached;
        }
    }

}
