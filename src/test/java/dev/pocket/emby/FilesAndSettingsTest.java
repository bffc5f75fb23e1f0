/*
 * Covers what follows a finished download and the network rules behind it: subtitle export through
 * the document picker, pinning an untrusted media certificate, settings for limit, User-Agent,
 * certificate errors and decoder, read-only serving of cached files, redirects and direct stream
 * addresses. Most tests begin with downloaded(), which leaves a finished Heat task with a "zh"
 * subtitle; httpsMedia() first puts the media line on HTTPS. The last two tests need no activity
 * and call Transfer and Api.resolveDirect directly, one of them against small com.sun HttpServer
 * instances.
 */
package dev.pocket.emby;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.EmbyServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subtitle export, the certificate exception, settings, cached files for other apps. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndSettingsTest extends Harness {
    final byte[] video = bytes(600_000);

    /** Restarts the stand-in with its media line on HTTPS under a self-signed certificate. */
    void httpsMedia() throws Exception { server.stop(); server = new EmbyServer(library, 0, 0); }

    /** A task the download service ran, with the downloads list showing it. */
    MainActivity downloaded() throws Exception { return heatDownloaded(video, "zh"); }

    @Test public void subtitleExportCopiesThePickedFileIntoTheDocument() throws Exception {
        MainActivity main = downloaded();
        click(main, "字幕");
        // choose picks that subtitle from the offered list, which starts the create-document
        // picker.
        choose("video.zh.1.srt");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The suggested title joins the task name and the subtitle file name.
        assertEquals("Heat.video.zh.1.srt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File document = temp.newFile("picked.srt");
        // Returning RESULT_OK with a file URI starts the copy, which finishes off the main thread,
        // hence the wait for its toast.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        waitFor(() -> "字幕已导出".equals(toast()));
        assertEquals(SRT, Files.readString(document.toPath()));

        // With the only external subtitle gone the export button just explains by toast.
        new File(Store.folder(app, task("Heat")), "video.zh.1.srt").delete();
        click(main, "字幕");
        assertEquals("没有单独字幕；视频可能含内封字幕，可点击补字幕重试", toast());
    }

    @Test public void untrustedMediaCertificateIsPinnedOnlyOnTheUsersWord() throws Exception {
        httpsMedia();
        MainActivity main = downloaded();
        JSONObject task = task("Heat");
        // The self-signed certificate fails the download, and the task keeps the host, fingerprint
        // and expiry the dialog shows.
        assertEquals("error", task.getString("state"));
        assertEquals("127.0.0.1", task.getString("tlsHost"));
        String fingerprint = task.getString("tlsFingerprint");
        click(main, "证书");
        String expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(task.getLong("tlsExpires")));
        // The expiry is formatted as yyyy-MM-dd in the ROOT locale, followed by the SHA-256
        // fingerprint.
        assertTrue(message(dialog()).startsWith("主机：127.0.0.1\n证书到期：" + expiry + "\nSHA-256：\n" + fingerprint + "\n"));
        // 86,400,000 ms is one day, so the certificate must have more than 29 days left.
        assertTrue(task.getLong("tlsExpires") - System.currentTimeMillis() > 29 * 86_400_000L);
        // Confirming stores the fingerprint in the "certificates" preferences keyed by host, after
        // which the rerun completes the file.
        confirm();
        assertEquals(fingerprint, app.getSharedPreferences("certificates", 0).getString("127.0.0.1", ""));
        runService();
        assertEquals("done", task("Heat").getString("state"));
        assertArrayEquals(video, Files.readAllBytes(Store.video(app, task).toPath()));

        String media = Api.saved(app).playable(task.getString("item"), task.getString("source")).url;
        assertTrue(media.startsWith("https://127.0.0.1:"));
        // Even after clearCertificates, the media URL opens again once app.onCreate has run with
        // the pin still in preferences.
        Transfer.clearCertificates();
        app.onCreate();
        assertEquals(200, Transfer.open(media, "", Map.of()).getResponseCode());
        click(main, "设置");
        click(main, "清除已信任的证书");
        assertTrue(app.getSharedPreferences("certificates", 0).getAll().isEmpty());
        // Once settings clear the pins, opening the same URL fails with CertificateProblem.
        assertThrows(Transfer.CertificateProblem.class, () -> Transfer.open(media, "", Map.of()));
    }

    @Test public void settingsKeepTheLimitMediaAgentCertificateChoiceAndDecoder() throws Exception {
        httpsMedia();
        // A sparse 2 GiB source is over the limit only after the limit is lowered to 1 GiB.
        try (RandomAccessFile sparse = new RandomAccessFile(put("Heat (1995)/Heat 2160p.mkv", new byte[0]), "rw")) { sparse.setLength(2L << 30); }
        MainActivity main = signIn("anna", "secret");
        click(main, "设置");
        EditText limit = fields(main).get(0), agent = fields(main).get(1);
        // "0" and "101" are out of range and "abc" is not a number; each shows a new dialog, and
        // the limit stays at its default of 6 GiB.
        for (String wrong : new String[] {"0", "101", "abc"}) {
            android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            limit.setText(wrong);
            click(main, "保存上限");
            assertNotSame(wrong, before, dialog());
            if (!wrong.equals("abc")) assertEquals("请输入 1–100", message(dialog()));
        }
        assertEquals(6 * Store.GIB, Store.limit(app));
        limit.setText("1");
        click(main, "保存上限");
        assertEquals(Store.GIB, Store.limit(app));
        // A blank User-Agent is refused.
        agent.setText(" ");
        click(main, "保存播放请求头");
        assertEquals("请输入单行 User-Agent", toast());
        agent.setText("PocketTest/1.0");
        click(main, "保存播放请求头");
        // Ignoring certificate errors lets the HTTPS download succeed while nothing is pinned.
        click(main, "忽略媒体 / 字幕证书错误");
        click(main, "使用软件解码");
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("playerSoftware", false));

        put("Heat (1995)/Heat 720p.mkv", video);
        put("Heat (1995)/Heat 720p.zh.srt", SRT);
        reopen(main, "Heat");
        assertFalse(cardButton(main, "Heat 2160p", "超过大小上限").isEnabled());
        cardButton(main, "Heat 720p", "缓存这个版本").performClick();
        ServiceController<DownloadService> service = startService();
        click(main, "设置");
        click(main, "切换 / 重新登录");
        // Switching account is refused while the service runs and allowed once it has finished.
        assertEquals("请先暂停全部下载并等待停止", toast());
        finish(service);
        JSONObject task = task("Heat");
        assertEquals("1 个字幕已保存", task.getString("message"));
        assertArrayEquals(video, Files.readAllBytes(Store.video(app, task).toPath()));
        assertTrue(app.getSharedPreferences("certificates", 0).getAll().isEmpty());
        int media = 0;
        // Each log entry holds the User-Agent between pipes, so every video and subtitle request
        // must carry the saved one.
        for (String request : server.requests) if (request.contains("/stream?") || request.contains("/Subtitles/")) { media++; assertTrue(request, request.contains("| PocketTest/1.0 |")); }
        // 600,000 bytes take 3 block requests, plus 1 for the subtitle.
        assertEquals(3 + 1, media);
        click(main, "切换 / 重新登录");
        assertEquals("login", main.page);
    }

    @Test public void cachedVideoIsServedToOtherAppsReadOnly() throws Exception {
        downloaded();
        JSONObject task = task("Heat");
        Intent intent = MainActivity.playbackIntent(app, task);
        Uri uri = intent.getData();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URI names the provider authority, the task key as folder and the file name.
        assertEquals("content://dev.pocket.emby.files/" + task.getString("key") + "/video.mkv", uri.toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = app.getContentResolver();
        try (InputStream input = resolver.openInputStream(uri)) { assertArrayEquals(video, input.readAllBytes()); }
        assertEquals("video/x-matroska", resolver.getType(uri));
        // The query answers the display name and size columns.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("video.mkv", cursor.getString(cursor.getColumnIndex("_display_name")));
            assertEquals(video.length, cursor.getLong(cursor.getColumnIndex("_size")));
        }
        // Opening for write fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        File folder = Store.folder(app, task);
        Files.write(new File(folder, "video.mkv.part").toPath(), video);
        Files.write(new File(folder, "video.mkv.resume").toPath(), video);
        Files.write(new File(Store.root(app).getParentFile(), "outside.mkv").toPath(), video);
        // Partial and resume files in the task folder and a path that climbs out with ../../ are
        // all refused, though each one exists.
        for (String path : new String[] {"video.mkv.part", "video.mkv.resume", "../../outside.mkv"})
            assertThrows(path, FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(uri.toString().replace("video.mkv", path))));
    }

    /** Answers every request with a redirect to the location given for its path, else 200; notes "path token". */
    static HttpServer answer(HttpServer server, Map<String, String> redirects, List<String> seen) {
        server.createContext("/", exchange -> {
            // A request without the header is logged with "null" as its token.
            seen.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Emby-Token"));
            String location = redirects.get(exchange.getRequestURI().getPath());
            if (location != null) exchange.getResponseHeaders().set("Location", location);
            // Length -1 sends headers only, so every reply has an empty body.
            exchange.sendResponseHeaders(location == null ? 200 : 302, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test public void redirectsKeepTheTokenAtItsOriginAndNeverDowngrade() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer away = answer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), Map.of(), seen);
        String awayFile = "http://127.0.0.1:" + away.getAddress().getPort() + "/file";
        HttpServer home = answer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), Map.of("/here", "/file", "/away", awayFile), seen);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(EmbyServer.selfSigned()));
        answer(secure, Map.of("/down", awayFile), seen);
        try {
            String origin = "http://127.0.0.1:" + home.getAddress().getPort();
            // /here redirects to /file on the same host and port, so the token still goes with it.
            assertEquals(200, Transfer.open(origin + "/here", "secret", Map.of()).getResponseCode());
            // /away redirects to another port, a different origin, so /file there is requested
            // with no token.
            assertEquals(200, Transfer.open(origin + "/away", "secret", Map.of()).getResponseCode());
            assertEquals(List.of("/here secret", "/file secret", "/away secret", "/file null"), seen);
            // With the fourth argument true, an HTTPS address redirecting to plain HTTP is
            // refused; the log grows by /down alone.
            IOException downgrade = assertThrows(IOException.class, () -> Transfer.open("https://127.0.0.1:" + secure.getAddress().getPort() + "/down", "", Map.of(), true));
            assertEquals("拒绝降级到未加密下载线路", downgrade.getMessage());
            assertEquals(5, seen.size());
        } finally { away.stop(0); home.stop(0); secure.stop(0); }
    }

    @Test public void directStreamAddressesFollowTheOriginRules() throws Exception {
        String base = "https://media.example/emby";
        // A relative path is resolved under the base and given api_key with the token, which is
        // kept for the request.
        Api.Playable own = Api.resolveDirect(base, "secret", "Videos/1/stream?Static=true", true);
        assertEquals("https://media.example/emby/Videos/1/stream?Static=true&api_key=secret", own.url);
        assertEquals("secret", own.token);
        // A rooted path resolves against the host rather than under /emby, and an existing api_key
        // is left as it was.
        assertEquals("https://media.example/v.mkv?api_key=old", Api.resolveDirect(base, "secret", "/v.mkv?api_key=old", true).url);
        // With the last argument false, another host, the http scheme or another port each count
        // as a different origin and carry no token.
        assertEquals("", Api.resolveDirect(base, "secret", "https://cdn.example/v.mkv", false).token);
        assertEquals("", Api.resolveDirect(base, "secret", "http://media.example/emby/v.mkv", false).token);
        assertEquals("", Api.resolveDirect(base, "secret", "https://media.example:8443/v.mkv", false).token);
        // With it true, a token to another origin is refused, as are non-HTTP schemes, embedded
        // credentials and M3U8 transcode streams whatever their case.
        for (String[] refused : new String[][] {
                {"https://cdn.example/v.mkv", "播放地址要求跨站传递登录令牌，暂不支持"},
                {"ftp://media.example/v.mkv", "不支持的播放地址协议"},
                {"https://user:pw@media.example/v.mkv", "不支持带内嵌凭据的播放地址"},
                {"/emby/Videos/1/master.M3U8", "此片源为分段转码流，暂不支持原文件缓存"}})
            assertEquals(refused[1], assertThrows(IOException.class, () -> Api.resolveDirect(base, "secret", refused[0], true)).getMessage());
    }
}
