/*
 * Wraps the Emby HTTP API for one saved account. It normalizes a typed server address, rebuilds
 * the account from shared preferences and sends GET or JSON POST requests whose JSON replies are
 * read with a size cap. The query helpers add the user id to fixed paths. To play an item,
 * playable picks the requested media source from PlaybackInfo, rejects sources it cannot cache as
 * a whole file, and passes the stream address to resolveDirect. resolveDirect checks the address
 * and decides whether the login token goes with it. subtitles and sourceLabel read item JSON
 * without any network access.
 */
package dev.pocket.emby;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
    /**
     * Sent as DeviceId in the authorization header that request builds for POST calls.
     */
    static String deviceId = "pocket-cache";
    /**
     * base is put in front of every request path, token is sent as X-Emby-Token, and user is
     * inserted into user-scoped paths.
     */
    final String base, token, user;

    Api(String base, String token, String user) {
        this.base = base;
        this.token = token;
        this.user = user;
    }

    /**
     * Form-encodes a path or query part, so a space becomes "+". UTF-8 is always supported, so the
     * catch only wraps the checked exception.
     */
    static String enc(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception error) { throw new RuntimeException(error); }
    }

    static String normalize(String address) throws Exception {
        String value = address.trim().replaceAll("/+$", "");
        URL parsed = new URL(value);
        // Because && binds tighter than ||, this rejects an address if it is neither http nor
        // https, or has an empty host, embedded credentials, a query or a fragment.
        if (!parsed.getProtocol().equals("https") && !parsed.getProtocol().equals("http")
                || parsed.getHost().isEmpty()
                || parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getRef() != null)
            throw new Exception("请输入完整服务器地址，例如 https://example.com");
        if (value.endsWith("/web/index.html")) value = value.substring(0, value.length() - 15);
        if (!value.endsWith("/emby")) value += "/emby";
        return value;
    }

    /**
     * Any missing value becomes an empty string, which callers compare against a job's recorded
     * base and user.
     */
    static Api saved(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        return new Api(preferences.getString("base", ""), preferences.getString("token", ""),
                preferences.getString("user", ""));
    }

    /**
     * With a null body this is a GET through Transfer.open with no extra headers; otherwise it is
     * a POST. Any status outside 200–299 becomes a Transfer.Failure that carries the code. The
     * connection is disconnected in every case.
     */
    JSONObject request(String path, JSONObject body) throws Exception {
        HttpURLConnection connection;
        if (body == null) connection = Transfer.open(base + path, token,
                Collections.emptyMap());
        else {
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            // Redirects are not followed for POST, so a 3xx reply falls into the non-2xx failure
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Emby-Token", token);
            connection.setRequestProperty("User-Agent", Transfer.userAgent);
            connection.setRequestProperty("X-Emby-Authorization", "Emby Client=\"PocketCache\", Device=\"Android\", DeviceId=\""
                    + deviceId + "\", Version=\"0.2.0\"");
            // The body is written before getResponseCode, which then sends the request and reads
            // the status.
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); }
        }
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new Transfer.Failure(code, "HTTP " + code + (code == 401 ? "：账号或密码错误／登录过期"
                        : code == 403 ? "：线路或账号访问被拒绝" : "：服务器请求失败"));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    // 16777216 bytes is 16 MiB. The check runs after each chunk, so reading stops
                    // at most 8 KiB past the cap.
                    if (output.size() > 16777216) throw new IOException("响应过大，请缩小查询");
                }
            }
            // A reply that is not a JSON object, such as an HTML page from a wrong address,
            // becomes an IOException.
            try { return new JSONObject(output.toString("UTF-8")); }
            catch (JSONException error) { throw new IOException("服务器没有返回 Emby 数据，请检查地址"); }
        } finally { connection.disconnect(); }
    }

    /**
     * Searches movies and series by default.
     */
    JSONObject items(String search, int start) throws Exception {
        return items(search, start, "Movie,Series");
    }
    /**
     * Returns one page of 50 items sorted by name, and start is the offset. For example, start 100
     * asks for the third page.
     */
    JSONObject items(String search, int start, String types) throws Exception {
        return request("/Users/" + enc(user) + "/Items?Recursive=true&IncludeItemTypes=" + enc(types)
                + "&Fields=Overview&SortBy=SortName&SortOrder=Ascending&Limit=50&StartIndex="
                + start + "&SearchTerm=" + enc(search), null);
    }

    /**
     * Returns null when the reply has no Items array.
     */
    JSONArray episodes(String series) throws Exception {
        return request("/Shows/" + enc(series) + "/Episodes?UserId=" + enc(user)
                + "&Fields=MediaSources&Limit=2000", null).optJSONArray("Items");
    }

    JSONObject detail(String item) throws Exception {
        return request("/Users/" + enc(user) + "/Items/" + enc(item), null);
    }

    /**
     * Falls back to PlaybackInfo when the item detail lists no sources, and throws if both are
     * empty.
     */
    JSONArray sources(String item) throws Exception {
        JSONArray sources = detail(item).optJSONArray("MediaSources");
        if (sources == null || sources.length() == 0)
            sources = request("/Items/" + enc(item) + "/PlaybackInfo?UserId=" + enc(user), null)
                    .optJSONArray("MediaSources");
        if (sources == null || sources.length() == 0) throw new IOException("服务器未提供可下载片源");
        return sources;
    }

    /**
     * Every call makes a new random 32-character hex play session id. Static=true asks for the
     * original file.
     */
    static String stream(String base, String itemId, String sourceId) {
        return base + "/Videos/" + enc(itemId) + "/stream?Static=true"
                + "&MediaSourceId=" + enc(sourceId) + "&PlaySessionId="
                + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Asks PlaybackInfo for this exact source and fails if the server reports an ErrorCode or the
     * source is missing. It also fails for a source that allows neither direct stream nor direct
     * play, or that needs opening or is infinite.
     */
    Playable playable(String itemId, String sourceId) throws Exception {
        String path = "/Items/" + enc(itemId) + "/PlaybackInfo?UserId=" + enc(user)
                + "&MediaSourceId=" + enc(sourceId) + "&IsPlayback=true&AutoOpenLiveStream=false";
        JSONObject response = request(path, null);
        if (!response.optString("ErrorCode").isEmpty())
            throw new IOException("服务器拒绝播放：" + response.optString("ErrorCode"));
        JSONObject exact = null; JSONArray sources = response.optJSONArray("MediaSources");
        if (sources != null) for (int i = 0; i < sources.length(); i++) {
            JSONObject item = sources.getJSONObject(i);
            // Only an exact Id match is accepted, because a source picked earlier may no longer
            // exist.
            if (sourceId.equals(item.optString("Id"))) { exact = item; break; }
        }
        if (exact == null) throw new IOException("选中的片源已不存在，请重新选择");
        if (!exact.optBoolean("SupportsDirectStream", false)
                && !exact.optBoolean("SupportsDirectPlay", false))
            throw new IOException("此片源仅支持转码播放，暂不支持原文件缓存");
        if (exact.optBoolean("RequiresOpening") || exact.optBoolean("IsInfiniteStream"))
            throw new IOException("暂不支持动态流或直播缓存");
        // The server's DirectStreamUrl is used when present. Otherwise the static stream address
        // is built, and the server's PlaySessionId replaces the random one.
        String url = exact.optString("DirectStreamUrl");
        if (url.isEmpty()) {
            url = stream(base, itemId, sourceId);
            String play = response.optString("PlaySessionId");
            if (!play.isEmpty()) url = url.replaceAll("PlaySessionId=[^&]*",
                    "PlaySessionId=" + enc(play));
        }
        return resolveDirect(base, token, url, exact.optBoolean("AddApiKeyToDirectStreamUrl"));
    }

    static Playable resolveDirect(String base, String token, String streamUrl,
                                  boolean addApiKey) throws Exception {
        URL serverBase = new URL(base + "/");
        URL resolved = new URL(serverBase, streamUrl);
        if (!resolved.getProtocol().equals("https") && !resolved.getProtocol().equals("http"))
            throw new IOException("不支持的播放地址协议");
        if (resolved.getUserInfo() != null)
            throw new IOException("不支持带内嵌凭据的播放地址");
        String path = resolved.getPath().toLowerCase(Locale.ROOT);
        // Paths ending in .m3u8 or .mpd are segmented manifests, not a single file, so they are
        // rejected.
        if (path.endsWith(".m3u8") || path.endsWith(".mpd"))
            throw new IOException("此片源为分段转码流，暂不支持原文件缓存");
        boolean sameOrigin = Transfer.sameOrigin(serverBase, resolved);
        String url = resolved.toString();
        if (addApiKey) {
            if (!sameOrigin) throw new IOException("播放地址要求跨站传递登录令牌，暂不支持");
            // api_key is added only if it is not already in the URL, using "?" when there is no
            // query and "&" otherwise.
            if (!url.matches(".*[?&]api_key=.*"))
                url += (resolved.getQuery() == null ? "?" : "&") + "api_key=" + enc(token);
        }
        // The login token is only handed to the server's own origin.
        return new Playable(url, sameOrigin ? token : "");
    }

    /**
     * Pairs the stream URL with the token to send with it, which is empty when the URL is on
     * another origin.
     */
    static final class Playable {
        final String url, token;
        Playable(String url, String token) { this.url = url; this.token = token; }
    }

    /**
     * Keeps only text subtitle streams. Unless captureAll is set, it keeps only Chinese, English,
     * default or forced ones. Each entry records the stream Index, a lowercased language ("und" if
     * absent) and a format of "ass" for ass/ssa or "srt" for anything else. A kept stream without
     * an Index throws.
     */
    static JSONArray subtitles(JSONObject item, boolean captureAll) throws Exception {
        JSONArray selected = new JSONArray();
        JSONArray streams = item.optJSONArray("MediaStreams");
        if (streams == null) return selected;
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            if (!"Subtitle".equals(stream.optString("Type"))) continue;
            String codec = stream.optString("Codec").toLowerCase(Locale.ROOT);
            String language = stream.optString("Language", "und").toLowerCase(Locale.ROOT);
            boolean text = stream.optBoolean("IsTextSubtitleStream")
                    || Arrays.asList("srt", "subrip", "ass", "ssa", "webvtt", "vtt", "mov_text").contains(codec);
            if (!text) continue;
            boolean preferred = language.startsWith("zh")
                    || Arrays.asList("chi", "zho", "chs", "cht", "eng", "en").contains(language)
                    || stream.optBoolean("IsDefault") || stream.optBoolean("IsForced");
            if (captureAll || preferred) selected.put(new JSONObject()
                    .put("index", stream.getInt("Index")).put("language", language)
                    .put("format", codec.equals("ass") || codec.equals("ssa") ? "ass" : "srt"));
        }
        return selected;
    }

    /**
     * Builds a two-line label from the first video stream only. A missing Height shows as "0p",
     * and with no video stream the resolution and codec are blank.
     */
    static String sourceLabel(JSONObject source) {
        JSONArray streams = source.optJSONArray("MediaStreams");
        String resolution = "", codec = "";
        if (streams != null) for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if (stream != null && "Video".equals(stream.optString("Type"))) {
                resolution = stream.optInt("Height") + "p";
                codec = stream.optString("Codec").toUpperCase(Locale.ROOT);
                break;
            }
        }
        return source.optString("Name", "片源") + "\n"
                + Store.size(source.optLong("Size", -1)) + "  ·  " + resolution + "  " + codec
                + "  " + source.optString("Container");
    }
}
