package dev.pocket.emby;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends Harness {
    final byte[] video = bytes(2 << 20);

    /** Builds the PlayerActivity that the given activity started, as the host would. */
    static ActivityController<PlayerActivity> player(android.app.Activity from) {
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    MainActivity sources() throws Exception { return heatSources(video, "zh", "en"); }

    @Test public void playWhileCachingKeepsTheBlocksAndResumes() throws Exception {
        MainActivity main = sources();
        click(main, "播放并缓存");
        ActivityController<PlayerActivity> first = player(main);
        waitFor(() -> first.get().testMaximumTime > 5000);
        first.pause().stop().destroy();
        JSONObject task = task("Heat");
        long saved = app.getSharedPreferences("watch", 0).getLong(task.getString("key") + ".time", 0);
        assertTrue(saved > 5000);

        click(main, "片库");
        view(main, "继续观看");
        assertTrue(screen(main).contains("继续观看\nHeat\n上次看到 00:0"));
        click(main, "继续播放");
        PlayerActivity second = player(main).get();
        waitFor(() -> second.testPlaying);
        assertTrue(second.player.getTime() >= saved);
        waitFor(() -> second.testEnded);
        idle(700);
        RangeCache cache = CacheEngine.get(app, task);
        assertEquals(video.length, cache.cached());
        assertArrayEquals(video, Files.readAllBytes(Store.video(app, task).toPath()));
        assertEquals(1000, second.cachedBar.getProgress());
    }

    /** A finished task with its subtitles, from the download service as the app runs it. */
    MainActivity downloaded() throws Exception { return heatDownloaded(video, "zh", "en"); }

    @Test public void finishedTaskPlaysFromItsFileWithoutTheServer() throws Exception {
        MainActivity main = downloaded();
        server.stop();
        click(main, "播放");
        PlayerActivity player = player(main).get();
        waitFor(() -> player.testEnded);
        assertNull(player.proxy);
        assertTrue(player.testMaximumTime >= video.length * 1000L / MediaPlayer.RATE - 1000);
    }

    @Test public void controlsSeekToggleChooseTracksAndTune() throws Exception {
        MainActivity main = downloaded();
        click(main, "播放");
        PlayerActivity player = player(main).get();
        waitFor(() -> player.testPlaying);
        idle(700);
        click(player, "暂停");
        assertFalse(player.player.isPlaying());
        long at = player.player.getTime();
        click(player, "+10 秒");
        assertEquals(at + 10000, player.player.getTime());
        click(player, "−10 秒");
        assertEquals(at, player.player.getTime());
        SeekBar.OnSeekBarChangeListener bar = shadowOf(player.seek).getOnSeekBarChangeListener();
        bar.onStartTrackingTouch(player.seek);
        player.seek.setProgress(5000);
        bar.onStopTrackingTouch(player.seek);
        assertEquals(player.player.getLength() / 2, player.player.getTime());
        player.playButton.performClick();
        assertTrue(player.player.isPlaying());
        player.playButton.performClick();
        assertFalse(player.player.isPlaying());
        click(player, "全屏");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());

        click(player, "字幕");
        assertEquals(Arrays.asList("关闭字幕", "video.zh.2.srt", "video.en.1.srt"), Arrays.stream(shadowOf(dialog()).getItems()).map(String::valueOf).toList());
        assertEquals(1, player.player.getSpuTrack());
        choose("video.en.1.srt");
        assertEquals(2, player.player.getSpuTrack());
        click(player, "音轨");
        choose("Track 1");
        click(player, "倍速");
        choose("1.5×");
        assertEquals(1.5f, player.player.getRate(), 0);

        click(player, "更多");
        choose("字幕延后 0.5 秒");
        assertEquals(500_000, player.player.getSpuDelay());
        click(player, "更多");
        choose("字幕提前 0.5 秒");
        click(player, "更多");
        choose("字幕提前 0.5 秒");
        assertEquals(-500_000, player.player.getSpuDelay());
        click(player, "更多");
        choose("字幕延迟归零");
        assertEquals(0, player.player.getSpuDelay());
        click(player, "更多");
        choose("切换画面比例");
        assertEquals(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN, player.player.getVideoScale());
        click(player, "更多");
        choose("锁定触控");
        assertEquals(View.GONE, player.top.getVisibility());
        assertEquals(View.GONE, player.bottom.getVisibility());
        click(player, "解锁");
        assertEquals(View.VISIBLE, player.bottom.getVisibility());
        click(player, "更多");
        choose("锁定触控");
        player.onBackPressed();
        assertFalse(player.isFinishing());
        assertEquals(View.VISIBLE, player.top.getVisibility());

        long paused = player.player.getTime();
        click(player, "更多");
        choose("重试播放");
        waitFor(() -> player.restored);
        assertTrue(player.player.getTime() >= paused);
        click(player, "更多");
        choose("切换软 / 硬解码");
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("playerSoftware", false));
        assertEquals("使用软件解码", toast());
    }

    @Test public void unreadableCacheOffersRetrySoftwareDecodingAndBack() throws Exception {
        MainActivity main = sources();
        server.stop();
        click(main, "播放并缓存");
        PlayerActivity player = player(main).get();
        waitFor(() -> player.errorShown);
        AlertDialog dialog = dialog();
        assertEquals("暂时无法播放", shadowTitle(dialog));
        assertEquals("重试", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("软件解码", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("返回", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    static HttpURLConnection request(String url, String method, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    static byte[] body(HttpURLConnection connection) throws Exception { try (InputStream input = connection.getInputStream()) { return input.readAllBytes(); } }

    @Test public void streamProxyAnswersRangesLikeAFileServer() throws Exception {
        File file = put("video.mkv", video);
        try (StreamProxy proxy = new StreamProxy(new RangeCache(file, video.length, 1L << 30, 0, null, null), "mkv")) {
            HttpURLConnection whole = request(proxy.url(), "GET", null);
            assertEquals(200, whole.getResponseCode());
            assertArrayEquals(video, body(whole));
            HttpURLConnection suffix = request(proxy.url(), "GET", "bytes=-500");
            assertEquals(206, suffix.getResponseCode());
            assertEquals("bytes " + (video.length - 500) + "-" + (video.length - 1) + "/" + video.length, suffix.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(video, video.length - 500, video.length), body(suffix));
            HttpURLConnection clamped = request(proxy.url(), "GET", "bytes=100-99999999");
            assertEquals("bytes 100-" + (video.length - 1) + "/" + video.length, clamped.getHeaderField("Content-Range"));
            for (String range : new String[] {"bytes=" + video.length + "-", "bytes=9-3", "bytes=-0", "bytes=0-1,5-6"}) {
                HttpURLConnection refused = request(proxy.url(), "GET", range);
                assertEquals(range, 416, refused.getResponseCode());
                assertEquals("bytes */" + video.length, refused.getHeaderField("Content-Range"));
            }
            assertEquals(404, request(proxy.url().replaceAll("/[^/]+/video", "/other/video"), "GET", null).getResponseCode());
            HttpURLConnection head = request(proxy.url(), "HEAD", null);
            assertEquals(200, head.getResponseCode());
            assertEquals(video.length, head.getContentLengthLong());
        }
    }
}
