/*
 * Runs queued downloads in the background under a foreground notification. Each start command
 * queues another queue pass on a single worker thread, so passes never overlap. A pass re-reads
 * the stored queue, handles the first "queued" item, and repeats until none is left. The static
 * current reference lets callers pause a key or ask whether it is downloading. The quitting flag,
 * set on timeout or destroy, ends the queue loop and is polled by every transfer's stop callback.
 */
package dev.pocket.emby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Foreground service that works through the queued downloads one at a time.
public final class DownloadService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance; volatile
     * so callers on other threads see the newest value.
     */
    static volatile DownloadService current;

    /**
     * An entry stays until download() for that key ends, so a key paused before it starts stops at
     * its first stop check.
     */
    private final Set<String> paused = ConcurrentHashMap.newKeySet();
    private final Handler progressHandler = new Handler();
    /**
     * Empty means idle; read from the main thread by progressTick and by active(key).
     */
    private volatile String active = "";
    private volatile boolean quitting;
    private PowerManager.WakeLock wake;
    private ExecutorService worker;
    /**
     * Redraws notification 7, the same id as the foreground notification, so it replaces it in
     * place; errors are swallowed so a bad read does not end the three-second cycle.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            try {
                if (!active.isEmpty()) {
                    JSONObject j = Store.get(DownloadService.this, active);
                    if (j != null) {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(7,
                                notification(j.optString("name"), j.optLong("bytes"), j.optLong("total")));
                    }
                }
            } catch (Exception ignored) { }
            if (!quitting) progressHandler.postDelayed(this, 3_000);
        }
    };

    static void begin(Context context) {
        context.startForegroundService(new Intent(context, DownloadService.class));
    }

    /**
     * Does nothing when the service is not running.
     */
    static void pause(String key) {
        DownloadService service = current;
        if (service != null) service.paused.add(key);
    }

    static boolean active(String key) {
        DownloadService service = current;
        return service != null && key.equals(service.active);
    }

    @Override public void onCreate() {
        super.onCreate();
        current = this;
        // The first refresh comes three seconds after creation and then repeats until quitting is
        // set.
        progressHandler.postDelayed(progressTick, 3_000);
        worker = Executors.newSingleThreadExecutor();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("downloads", "视频下载", NotificationManager.IMPORTANCE_LOW));
        // Called right after the channel exists, because startForegroundService requires the
        // service to enter the foreground promptly; progressTick later updates this id.
        startForeground(7, notification("正在准备下载", 0, 0));
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "PocketCache:download");
        // Capped at 6 * 60 * 60 * 1000 = 21,600,000 ms, so the lock lapses on its own if onDestroy
        // never releases it.
        wake.acquire(6 * 60 * 60 * 1_000L);
    }

    /**
     * START_NOT_STICKY: the system does not recreate the service after killing it; the queue only
     * resumes on a later begin().
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        worker.submit(() -> runQueue(startId));
        return START_NOT_STICKY;
    }

    @Override public void onTimeout(int startId, int fgsType) {
        quitting = true;
        stopSelf();
    }

    /**
     * Percent is bytes * 100 / total, clamped at 100: 250 of 1000 gives 25; a total of zero or
     * less shows an indeterminate bar.
     */
    private Notification notification(String name, long bytes, long total) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).putExtra("downloads", true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "downloads")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("片袋 · 离线缓存")
                .setContentText(name).setContentIntent(open).setOngoing(true);
        if (total > 0) b.setProgress(100, (int) Math.min(100, bytes * 100 / total), false);
        else b.setProgress(0, 0, true);
        return b.build();
    }

    /**
     * download() handles its own failures and changes the item's state, so the next pass over the
     * queue picks a different item; only storage errors reach the catch here.
     */
    private void runQueue(int startId) {
        try {
            for (;;) {
                if (quitting) break;
                JSONObject next = null;
                JSONArray queue = Store.read(this);
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject item = queue.getJSONObject(i);
                    if (item.optString("state").equals("queued")) {
                        next = item;
                        break;
                    }
                }
                if (next == null) break;
                download(next);
            }
        } catch (Exception e) {
            Log.e("PocketCache", "Queue storage failure", e);
        }
        finally { stopSelfResult(startId); }
    }

    private void download(JSONObject item) throws Exception {
        String key = item.getString("key");
        active = key;
        try {
            Api api = Api.saved(this);
            // The item must belong to the currently saved server and user, with a token, before
            // any network request.
            if (!api.base.equals(item.getString("base")) || !api.user.equals(item.getString("user"))
                    || api.token.isEmpty()) {
                throw new IOException("请登录创建该任务的服务器和账号");
            }
            JSONObject user = api.request("/Users/" + Api.enc(api.user), null);
            JSONObject policy = user.optJSONObject("Policy");
            // A missing policy allows the download; a missing EnableMediaPlayback counts as
            // allowed.
            if (policy != null && (policy.optBoolean("IsDisabled") || !policy.optBoolean("EnableMediaPlayback", true))) {
                throw new IOException("服务器未授予该账号播放权限");
            }
            Store.update(this, key, "downloading", "", -1, -1);
            File out = Store.video(this, item);
            File partial = new File(out.getPath() + ".part");
            // First subtitle pass runs before the video; its count is ignored, and the pass at the
            // end gives the number reported.
            CacheEngine.subtitles(this, item, () -> quitting || paused.contains(key));
            if (!out.exists()) {
                RangeCache range = CacheEngine.get(this, item);
                // A .part file with no .ranges sidecar means an earlier plain transfer used it, so
                // range filling is skipped and the plain path continues with the same partial
                // file.
                boolean continuePlainTransfer = partial.exists() && !new File(out + ".ranges").exists();
                // true once the range cache has been filled; otherwise a plain transfer is used
                boolean filled = false;
                if (!continuePlainTransfer) {
                    // Three attempts at most; network errors wait 700 ms, then 1400 ms, and the
                    // third failure propagates.
                    for (int attempt = 0; attempt <= 2; attempt++) {
                        try {
                            range.fill(() -> quitting || paused.contains(key));
                            filled = true;
                            break;
                        } catch (Transfer.Paused e) {
                            throw e;
                        } catch (SocketException | SocketTimeoutException | EOFException e) {
                            if (attempt == 2) throw e;
                            Thread.sleep(700L * (attempt + 1));
                        } catch (RangeCache.Unsupported e) {
                            filled = false;
                            break;
                        }
                    }
                }
                // Also true when range filling was skipped at the start.
                if (!filled) {
                    Api.Playable p = api.playable(item.getString("item"), item.getString("source"));
                    Transfer.download(p.url, p.token, partial, item.getLong("limit"),
                            item.optLong("expected", -1), Store.RESERVE, new Transfer.Watch() {
                                @Override public boolean stopped() { return quitting || paused.contains(key); }
                                @Override public void progress(long bytes, long total) throws IOException {
                                    // Stored bytes and total are what progressTick shows; other
                                    // failures are wrapped because progress may only throw
                                    // IOException.
                                    try { Store.update(DownloadService.this, key, null, null, bytes, total); }
                                    catch (Exception e) { throw new IOException(e); }
                                }
                            }, getSharedPreferences("settings", MODE_PRIVATE)
                                    .getString("mediaAgent", Transfer.VLC_AGENT),
                            getSharedPreferences("settings", MODE_PRIVATE)
                                    .getBoolean("ignoreMediaCertificateErrors", false));
                    // The finished file appears under its final name only after the whole transfer
                    // succeeds; the .resume sidecar is removed after that.
                    if (!partial.renameTo(out)) throw new IOException("完整缓存提交失败");
                    new File(partial + ".resume").delete();
                }
            }
            int external = CacheEngine.subtitles(this, item, () -> quitting || paused.contains(key));
            // Listed subtitles minus saved ones, floored at zero: 3 listed and 1 saved gives 2
            // failed; no list gives 0.
            int failedSubtitles = Math.max(0, item.optJSONArray("subtitles") == null ? 0 : item.optJSONArray("subtitles").length() - external);
            Store.update(this, key, "done", external + " 个字幕已保存"
                    + (failedSubtitles > 0 ? "；" + failedSubtitles + " 个字幕失败，可重试" : ""), out.length(), out.length());
        } catch (Transfer.CertificateProblem e) {
            Store.certificate(this, key, e);
            Store.update(this, key, "error", e.getMessage(), -1, -1);
        } catch (Transfer.Paused e) {
            Store.update(this, key, "paused", "后台缓存已暂停；播放时仍会读取所需片段", -1, -1);
        } catch (Exception e) {
            Store.update(this, key, "error",
                    e.getMessage() == null ? "下载失败" : e.getMessage(), -1, -1);
        } finally {
            paused.remove(key);
            active = "";
        }
    }

    @Override public void onDestroy() {
        // Set first so the queue loop and every stop callback end before the worker is interrupted
        // by shutdownNow.
        quitting = true;
        progressHandler.removeCallbacks(progressTick);
        if (worker != null) worker.shutdownNow();
        if (wake != null && wake.isHeld()) wake.release();
        if (current == this) current = null;
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
