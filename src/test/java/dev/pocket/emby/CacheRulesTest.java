/*
 * Tests the download building blocks without the UI, calling Store, RangeCache and Transfer
 * directly against the test server. serve() logs in through Api, takes the only item and its first
 * media source, and keeps the stream URL and token that get() sends with an inclusive Range
 * header. cache() wraps a target file in a RangeCache that fetches through a given source with a 1
 * GiB limit. Tests switch server.ranges off to make the server ignore Range headers, and count
 * entries in server.requests to show which fetches happened.
 */
package dev.pocket.emby;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules the download jobs rest on: Store.add's space reservation, RangeCache's checks, Transfer's resume. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest extends Harness {
    /**
     * After prepare a cache holds exactly RangeCache.BLOCK bytes of this video, and the rest needs
     * further requests.
     */
    final byte[] video = bytes(700_000);
    String url, token;

    void serve() throws Exception {
        put("Heat (1995)/Heat.mkv", video);
        // The first Api has an empty token and user; its login answer supplies the AccessToken and
        // user Id for a second Api that lists items and reads details.
        JSONObject login = new Api(server.base() + "/emby", "", "").request("/Users/AuthenticateByName", new JSONObject().put("Username", "anna").put("Pw", "secret"));
        token = login.getString("AccessToken");
        Api api = new Api(server.base() + "/emby", token, login.getJSONObject("User").getString("Id"));
        String item = api.items("", 0).getJSONArray("Items").getJSONObject(0).getString("Id");
        url = Api.stream(api.base, item, api.detail(item).getJSONArray("MediaSources").getJSONObject(0).getString("Id"));
    }

    /**
     * Both range ends are inclusive, so get(0, 0) asks for a single byte.
     */
    HttpURLConnection get(long start, long end) throws IOException { return Transfer.open(url, token, Map.of("Range", "bytes=" + start + "-" + end)); }

    /**
     * -1 for expected is used where the size check is not under test; the limit is 1L << 30, 1
     * GiB, and progress updates are ignored.
     */
    RangeCache cache(File target, long expected, RangeCache.Source source) throws IOException { return new RangeCache(target, expected, 1L << 30, 0, source, (done, total) -> { }); }

    @Test public void storeAddReservesWhatUnfinishedTasksStillNeed() throws Exception {
        Api api = new Api("http://127.0.0.1/emby", "t", "u");
        JSONObject item = new JSONObject().put("Id", "film").put("Name", "Heat"), source = new JSONObject().put("Id", "s").put("Container", "mkv").put("Size", 1000);
        long free = Store.root(app).getUsableSpace();
        // A queued task with an unknown total is counted at its limit, which here is all the
        // usable space, so adding even a 1000-byte source fails.
        JSONObject other = new JSONObject().put("key", "k").put("base", "b").put("item", "i").put("source", "s").put("state", "queued").put("total", -1).put("limit", free).put("bytes", 0);
        Store.write(app, new JSONArray().put(other));
        assertEquals("空间不足：已计入队列中的其他任务及 512 MiB 安全余量", assertThrows(IOException.class, () -> Store.add(app, api, item, source, new JSONArray())).getMessage());
        // With the total known and all but 1000 bytes held, the other task reserves only those
        // 1000, and the new 1000-byte source plus the 512 MiB margin fits on any disk with more
        // than about 512 MiB free.
        other.put("total", free).put("bytes", free - 1000);
        Store.write(app, new JSONArray().put(other));
        Store.add(app, api, item, source, new JSONArray());
        // A finished task reserves nothing, even with bytes at 0, so a second item can be added.
        other.put("state", "done").put("total", free).put("bytes", 0);
        Store.write(app, new JSONArray().put(other));
        Store.add(app, api, new JSONObject().put("Id", "other").put("Name", "Alien"), source, new JSONArray());
    }

    @Test public void rangeCacheRefusesWrongRangesSizesAndValidators() throws Exception {
        serve();
        File target = new File(temp.newFolder(), "video.mkv");
        // The source asks for one byte past each requested start, so the returned range does not
        // match and prepare refuses it.
        assertEquals("服务器返回了错误的字节区间", assertThrows(IOException.class, () -> cache(target, -1, (start, end) -> get(start + 1, end)).prepare()).getMessage());
        // An expected size one byte above the served length fails the size check.
        assertEquals("实际文件大小与片源或上限不符", assertThrows(IOException.class, () -> cache(target, video.length + 1, this::get).prepare()).getMessage());
        server.ranges = false;
        // When the server ignores Range and answers 200 with the whole body, prepare reports
        // Unsupported.
        assertThrows(RangeCache.Unsupported.class, () -> cache(target, -1, this::get).prepare());
        server.ranges = true;
        RangeCache held = cache(target, video.length, this::get);
        held.prepare();
        assertEquals(RangeCache.BLOCK, held.cached());
        server.ranges = false;
        // Once prepared, a later fill against a range-ignoring server fails with Transfer.Failure
        // carrying the 200 code.
        assertEquals(200, assertThrows(Transfer.Failure.class, () -> held.fill(() -> false)).code);
        server.ranges = true;
        // Both the first byte and the modification time of the served file change, so a new cache
        // over the same target, whose held block came from the old file, refuses to go on.
        byte[] changed = video.clone();
        changed[0]++;
        File served = put("Heat (1995)/Heat.mkv", changed);
        served.setLastModified(served.lastModified() + 2000);
        assertEquals("服务器片源已变化，请删除旧缓存后重新选择", assertThrows(IOException.class, () -> cache(target, video.length, this::get).fill(() -> false)).getMessage());
    }

    @Test public void rangeCacheResumesFromItsIndexWithoutFetchingHeldBlocks() throws Exception {
        serve();
        File target = new File(temp.newFolder(), "video.mkv");
        // prepare writes the first block and an index beside the target; the request count is
        // taken only afterwards.
        cache(target, video.length, this::get).prepare();
        int before = server.requests.size();
        RangeCache reopened = cache(target, video.length, this::get);
        // The reopened cache learns what it holds from the index, without a request.
        assertEquals(RangeCache.BLOCK, reopened.cached());
        reopened.fill(() -> false);
        assertTrue(reopened.complete());
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
        // Completing the file takes exactly two more requests.
        assertEquals(2, server.requests.size() - before);
    }

    /**
     * Never asks the download to stop and ignores progress.
     */
    Transfer.Watch watch = new Transfer.Watch() {
        public void progress(long received, long total) { }
        public boolean stopped() { return false; }
    };

    /**
     * Writes the head bytes and a sibling ".resume" properties file holding the validator, the
     * layout Transfer.download resumes from.
     */
    void partial(File target, byte[] head, String validator) throws Exception {
        Files.write(target.toPath(), head);
        Properties meta = new Properties();
        meta.setProperty("validator", validator);
        try (FileOutputStream out = new FileOutputStream(target + ".resume")) { meta.store(out, null); }
    }

    @Test public void transferResumesOnlyWhileTheValidatorHolds() throws Exception {
        serve();
        // The ETag from a one-byte request becomes the validator that matches the served file.
        String etag = get(0, 0).getHeaderField("ETag");
        File target = new File(temp.newFolder(), "video.mkv.part");
        partial(target, Arrays.copyOf(video, 300_000), etag);
        // With a matching validator the download continues from byte 300,000, shown by the last
        // logged Range header being open-ended from there.
        Transfer.download(url, token, target, 1L << 30, video.length, 0, watch);
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
        assertTrue(server.requests.get(server.requests.size() - 1).endsWith("| bytes=300000-"));
        long modified = target.lastModified();
        Transfer.download(url, token, target, 1L << 30, video.length, 0, watch);
        assertEquals("416 leaves a complete file alone", modified, target.lastModified());

        // A corrupted head with a stale validator must be replaced, not appended to: after the
        // download the file again equals the video.
        byte[] wrong = Arrays.copyOf(video, 300_000);
        wrong[0]++;
        partial(target, wrong, "\"stale\"");
        Transfer.download(url, token, target, 1L << 30, video.length, 0, watch);
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
    }
}
