/*
 * Queues sources through the UI and runs DownloadService over the queue, checking ordering,
 * permissions, pause, resume, failure and the per-state actions of the downloads list. heat() puts
 * several variants of one film: two sizes with subtitles, a sparse 7 GiB file, a .strm pointer and
 * an ISO. sources() signs in and opens Heat's source list, and queue() taps the cache button on
 * one card. Tasks are read back as JSON with task() or Store.read, while runService, startService
 * and finish drive the service. Server log entries containing "/stream?" are video requests ending
 * in their Range header, which shows how many blocks were fetched and from where.
 */
package dev.pocket.emby;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends Harness {
    /**
     * The service fetches these in 3 and 6 ranged requests respectively, as the block count in the
     * queue test shows.
     */
    final byte[] small = bytes(600_000), large = bytes(1_500_000);

    void heat() throws Exception {
        put("Heat (1995)/Heat 720p h264.mkv", small);
        put("Heat (1995)/Heat 720p h264.zh.srt", "1\n00:00:01,000 --> 00:00:02,000\n你好\n");
        put("Heat (1995)/Heat 720p h264.en.srt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n");
        put("Heat (1995)/Heat 1080p h265.mkv", large);
        // setLength makes a sparse 7 GiB file, above the size limit, without writing its bytes.
        try (RandomAccessFile sparse = new RandomAccessFile(put("Heat (1995)/Heat 2160p.mkv", new byte[0]), "rw")) { sparse.setLength(7L << 30); }
        // The .strm points at web/Heat web.mp4, whose size the source list cannot give; the ISO is
        // not a single video file.
        put("Heat (1995)/Heat web.strm", "web/Heat web.mp4");
        put("Heat (1995)/web/Heat web.mp4", bytes(300_000));
        put("Heat (1995)/Heat disc.iso", bytes(1000));
    }

    MainActivity sources() throws Exception {
        MainActivity main = signIn("anna", "secret");
        pick(main, "Heat");
        waitText(main, "缓存这个版本");
        return main;
    }

    @Test public void sourcesListSmallestFirstAndQueueByTheRules() throws Exception {
        heat();
        MainActivity main = sources();
        List<String> labels = new ArrayList<>();
        for (String line : screen(main).split("\n")) if (line.startsWith("Heat ")) labels.add(line);
        // Cards run smallest first, from the 1000-byte ISO to 7 GiB, and the source of unknown
        // size comes last.
        assertEquals(List.of("Heat disc", "Heat 720p h264", "Heat 1080p h265", "Heat 2160p", "Heat web"), labels);
        // 600,000 bytes is about 0.57 MiB, shown with one decimal as 0.6, followed by resolution,
        // upper-cased codec and container.
        view(main, "Heat 720p h264\n0.6 MiB  ·  720p  H264  mkv");
        assertTrue(screen(main).contains("可自动保存 2 条优先文本字幕"));
        assertFalse(cardButton(main, "Heat 2160p", "超过大小上限").isEnabled());
        cardButton(main, "Heat disc", "缓存这个版本").performClick();
        assertTrue(message(dialog()).startsWith("此片源不是支持的单视频文件"));
        cardButton(main, "Heat 720p h264", "缓存这个版本").performClick();
        assertEquals("已加入下载队列", toast());
        assertEquals("downloads", main.page);
        // The new task is queued and carries both text subtitles found beside the video.
        JSONObject task = task("Heat");
        assertEquals("queued", task.getString("state"));
        assertEquals(2, task.getJSONArray("subtitles").length());
        startService().destroy();

        reopen(main, "Heat");
        cardButton(main, "Heat 720p h264", "缓存这个版本").performClick();
        // Queuing the same source twice is refused with a dialog.
        assertEquals("该片源已经在下载列表中", message(dialog()));
        cardButton(main, "Heat web", "缓存这个版本").performClick();
        // A source of unknown size asks for confirmation; once confirmed the queue holds two
        // tasks.
        assertEquals("片源大小未知", shadowTitle(dialog()));
        confirm();
        assertEquals(2, Store.read(app).length());
    }

    @Test public void episodesQueueOneAfterAnotherAndPlaybackPolicyIsKept() throws Exception {
        put("Dark/Dark S01E01 Secrets.mkv", small);
        put("Dark/Dark S01E02 Lies.mkv", small);
        put("Heat (1995)/Heat 720p h264.mkv", small);
        MainActivity main = signIn("anna", "secret");
        pick(main, "Dark");
        waitText(main, "第 1 季");
        click(main, "全选");
        click(main, "选择片源");
        waitText(main, "缓存这个版本");
        // Each ticked episode gets its own source step, "1 / 2" then "2 / 2", and after the last
        // one the page moves to downloads.
        view(main, "选源 1 / 2");
        click(main, "缓存这个版本");
        waitText(main, "缓存这个版本");
        view(main, "选源 2 / 2");
        click(main, "缓存这个版本");
        assertEquals("downloads", main.page);
        assertTrue(task("Dark Secrets") != null && task("Dark Lies") != null);

        // Clearing the account forces a new sign-in, here as an account without playback
        // permission, so queuing is refused with a toast and no task is stored.
        app.getSharedPreferences("account", 0).edit().clear().commit();
        MainActivity kid = signIn("kid", "play");
        pick(kid, "Heat");
        waitText(kid, "缓存这个版本");
        click(kid, "缓存这个版本");
        assertEquals("服务器未授予此账号播放权限", toast());
        assertNull(task("Heat"));
    }

    MainActivity queue(String version) throws Exception {
        MainActivity main = sources();
        cardButton(main, version, "缓存这个版本").performClick();
        return main;
    }

    @Test public void serviceDownloadsTheQueueOneAtATimeWithSubtitles() throws Exception {
        heat();
        MainActivity main = queue("Heat 720p h264");
        reopen(main, "Heat");
        cardButton(main, "Heat 1080p h265", "缓存这个版本").performClick();
        // One service run works through the whole queue.
        runService();
        JSONObject first = Store.read(app).getJSONObject(0), second = Store.read(app).getJSONObject(1);
        assertEquals("done", first.getString("state"));
        assertEquals("2 个字幕已保存", first.getString("message"));
        assertArrayEquals(small, Files.readAllBytes(Store.video(app, first).toPath()));
        // Subtitle files are stored as video.<lang>.<n>.srt, en numbered 1 and zh 2.
        assertTrue(new File(Store.folder(app, first), "video.en.1.srt").isFile() && new File(Store.folder(app, first), "video.zh.2.srt").isFile());
        assertEquals("done", second.getString("state"));
        assertArrayEquals(large, Files.readAllBytes(Store.video(app, second).toPath()));
        String sourceOfFirst = first.getString("source"), sourceOfSecond = second.getString("source");
        // Every video request of the first source must come before any request of the second, so
        // tasks are fetched one at a time; counting them also gives 3 + 6 blocks.
        int lastOfFirst = -1, firstOfSecond = Integer.MAX_VALUE, blocks = 0;
        for (int i = 0; i < server.requests.size(); i++) {
            String request = server.requests.get(i);
            if (!request.contains("/stream?")) continue;
            blocks++;
            if (request.contains(sourceOfFirst)) lastOfFirst = i;
            if (request.contains(sourceOfSecond)) firstOfSecond = Math.min(firstOfSecond, i);
        }
        assertTrue(lastOfFirst < firstOfSecond);
        assertEquals(3 + 6, blocks);
    }

    @Test public void serverIgnoringRangesGetsTheWholeFile() throws Exception {
        heat();
        server.ranges = false;
        queue("Heat 1080p h265");
        runService();
        JSONObject task = task("Heat");
        assertEquals("done", task.getString("state"));
        assertArrayEquals(large, Files.readAllBytes(Store.video(app, task).toPath()));
        // A logged Range of "null" means at least one stream request went without a Range header,
        // yet the file is complete.
        assertTrue(server.requests.stream().anyMatch(request -> request.contains("/stream?") && request.endsWith("| null")));
    }

    @Test public void pauseKeepsTheBlocksAndContinueFetchesOnlyTheRest() throws Exception {
        // 48 MiB keeps the download running after the first three block requests, so pausing
        // catches it midway.
        byte[] video = bytes(48 << 20);
        put("Long (2001)/Long.mkv", video);
        MainActivity main = signIn("anna", "secret");
        pick(main, "Long");
        waitText(main, "缓存这个版本");
        click(main, "缓存这个版本");
        ServiceController<DownloadService> service = startService();
        waitFor(() -> server.requests.stream().filter(request -> request.contains("/stream?")).count() >= 3);
        // Three seconds of looper time let the progress notification with id 7 be posted, its text
        // being the task name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Notification progress = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Long", progress.extras.getString(Notification.EXTRA_TEXT));
        click(main, "暂停");
        finish(service);
        JSONObject task = task("Long");
        assertEquals("paused", task.getString("state"));
        // CacheEngine.get reads how many bytes the paused task holds, which must be more than none
        // and less than the whole file.
        long held = CacheEngine.get(app, task).cached();
        assertTrue(held > 0 && held < video.length);
        int before = server.requests.size();
        click(main, "继续");
        runService();
        assertEquals("done", task("Long").getString("state"));
        assertArrayEquals(video, Files.readAllBytes(Store.video(app, task).toPath()));
        // Every stream request after continuing starts at or beyond the held count, taken from its
        // "bytes=N-" part, so no held block is fetched again.
        for (String request : server.requests.subList(before, server.requests.size()))
            if (request.contains("/stream?")) assertTrue(request, Long.parseLong(request.replaceAll(".*bytes=(\\d+)-.*", "$1")) >= held);
    }

    @Test public void failedTaskNeedsHandlingAndAnInterruptedOneComesBackPaused() throws Exception {
        heat();
        MainActivity main = queue("Heat 720p h264");
        // Deleting the file before the service runs makes the task fail; the list shows 0.0 MiB of
        // 0.6 MiB together with the reason.
        new File(library, "Heat (1995)/Heat 720p h264.mkv").delete();
        runService();
        main.downloads(true);
        assertTrue(screen(main).contains("需要处理  ·  0.0 MiB / 0.6 MiB"));
        view(main, "选中的片源已不存在，请重新选择");

        // Forcing the stored state back to downloading is what a fresh MainActivity finds on
        // start, and it shows such a task as paused with a hint to continue.
        Store.update(app, task("Heat").getString("key"), "downloading", "", -1, -1);
        MainActivity restarted = open(new Intent(app, MainActivity.class).putExtra("downloads", true));
        assertTrue(screen(restarted).contains("已暂停  ·  "));
        view(restarted, "上次下载中断，点击继续");
    }

    @Test public void downloadsListOffersWhatEachStateAllows() throws Exception {
        heat();
        MainActivity main = queue("Heat 720p h264");
        view(main, "等待下载  ·  0.0 MiB / 0.6 MiB");
        // A queued task offers play, pause, start and delete.
        for (String button : new String[] {"播放", "暂停", "开始", "删除"}) view(main, button);
        click(main, "暂停");
        view(main, "已暂停  ·  0.0 MiB / 0.6 MiB");
        view(main, "已请求暂停");
        click(main, "继续");
        ServiceController<DownloadService> service = startService();
        // The foreground notification's content intent is kept before the service finishes, to
        // test where tapping it leads.
        PendingIntent tap = shadowOf(service.get()).getLastForegroundNotification().contentIntent;
        finish(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        view(main, "已完成  ·  0.6 MiB / 0.6 MiB");
        // Progress bars run from 0 to 1000 and are full once done.
        for (android.view.View view : views(main)) if (view instanceof ProgressBar) assertEquals(1000, ((ProgressBar) view).getProgress());
        // A finished task offers play, subtitles, subtitle retry and delete, and no pause or
        // continue.
        for (String button : new String[] {"播放", "字幕", "补字幕", "删除"}) view(main, button);
        assertTrue(all(main, "暂停").isEmpty() && all(main, "继续").isEmpty());

        MainActivity list = open(shadowOf(tap).getSavedIntent());
        assertEquals("downloads", list.page);
        click(list, "播放");
        // While the player started from the list is alive, deleting is refused; only after it is
        // destroyed does deletion remove both the task and its folder.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        click(list, "删除");
        confirm();
        assertEquals("请先停止播放和下载后再删除", toast());
        File folder = Store.folder(app, task("Heat"));
        player.pause().stop().destroy();
        click(list, "删除");
        confirm();
        assertNull(task("Heat"));
        assertFalse(folder.exists());
        // An empty list shows the prompt to fetch the next episode.
        view(list, "把下一集装进口袋");
    }
}
