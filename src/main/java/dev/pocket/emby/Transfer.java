/*
 * Downloads a remote resource over HTTP or HTTPS into a local file, resuming from the file's
 * current length when a stored validator allows it. open builds each connection and follows up to
 * six redirects by hand. It sends the token only to the original origin and installs a TLS policy
 * that falls back to per-host SHA-256 pins held in a shared static map. download reads the
 * validator from a ".resume" sidecar, sends Range and If-Range, and checks status, headers,
 * Content-Range, size limits and free space. It then saves the new validator and streams chunks
 * while a Watch reports progress and can stop it. Failures surface as IOException subclasses:
 * Paused, Failure with the HTTP code, and CertificateProblem carrying the rejected leaf's
 * fingerprint.
 */
package dev.pocket.emby;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class Transfer {
    public static final String VLC_AGENT = "VLC/3.0.21 LibVLC/3.0.21";
    /**
     * Mutable default User-Agent for every request from open; a "User-Agent" entry in the caller's
     * headers replaces it because headers are applied afterwards.
     */
    public static String userAgent = "PocketCache/0.1";
    /**
     * Keys are lowercased host names and values are lowercase hex fingerprints; the map is shared
     * by every connection, so trustCertificate and handshakes may touch it from different threads.
     */
    private static final Map<String, String> pins = new ConcurrentHashMap<>();

    public static void trustCertificate(String host, String sha256) {
        // Only exactly 64 hex characters are accepted; lowercasing both key and value lets the
        // later comparison with fingerprint()'s lowercase output ignore case.
        if (!sha256.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("Invalid certificate fingerprint");
        }
        pins.put(host.toLowerCase(Locale.ROOT), sha256.toLowerCase(Locale.ROOT));
    }

    public static void clearCertificates() {
        pins.clear();
    }

    private static String fingerprint(X509Certificate certificate) throws Exception {
        // The hash covers the whole DER-encoded certificate, so a reissued certificate no longer
        // matches an existing pin.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        StringBuilder result = new StringBuilder();
        for (byte value : hash) {
            // Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so the 32-byte
            // digest yields the same 64-character form trustCertificate stores.
            result.append(String.format(Locale.ROOT, "%02x", value));
        }
        return result.toString();
    }

    private static X509TrustManager defaultTrust() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore initializes the factory with the platform's default set of trusted
        // authorities.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        throw new IOException("系统 TLS 信任库不可用");
    }

    /**
     * failure is a one-element out-parameter: when a chain is rejected, its leaf certificate is
     * written there so open can report it after the handshake fails.
     */
    private static void configureTls(HttpsURLConnection connection, String host,
                                     X509Certificate[] failure, boolean insecure)
        throws Exception {
        // In this mode every server chain and every host name are accepted, and the pin map is
        // never consulted.
        if (insecure) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String type) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String type) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustAll}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((name, session) -> true);
            return;
        }

        X509TrustManager standard = defaultTrust();
        // System trust first; a pinned fingerprint for the host is accepted as a fallback.
        X509TrustManager policy = new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return standard.getAcceptedIssuers();
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                standard.checkClientTrusted(chain, type);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String type)
                throws CertificateException {
                try {
                    standard.checkServerTrusted(chain, type);
                } catch (CertificateException error) {
                    // Only the leaf chain[0] is compared with the host's pin. With no pin or a
                    // mismatch, the leaf is recorded and the original exception is rethrown.
                    // Hashing errors are swallowed so that original error is what the caller sees.
                    if (chain != null && chain.length > 0) {
                        try {
                            String pinned = pins.get(host.toLowerCase(Locale.ROOT));
                            if (pinned != null && pinned.equals(fingerprint(chain[0]))) return;
                        } catch (Exception ignore) {
                        }
                        failure[0] = chain[0];
                    }
                    throw error;
                }
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{policy}, null);
        // The connection keeps its default hostname verifier here, unlike the insecure branch.
        connection.setSSLSocketFactory(context.getSocketFactory());
    }

    public static HttpURLConnection open(String address, String token,
                                         Map<String, String> headers) throws IOException {
        return open(address, token, headers, false);
    }

    public static HttpURLConnection open(String address, String token,
                                         Map<String, String> headers,
                                         boolean insecureTls) throws IOException {
        // A malformed address throws MalformedURLException, which is an IOException.
        URL source = new URL(address);
        if (!source.getProtocol().equals("http")
            && !source.getProtocol().equals("https")) throw new IOException("仅支持 HTTP/HTTPS");
        URL current = source;
        // At most seven requests are made: hops 0 to 6. If the seventh response is still a
        // redirect, the loop ends in the "too many redirects" error.
        for (int hops = 0; hops < 7; hops++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // Redirects are followed by hand so each hop re-checks the scheme, the HTTPS downgrade
            // and whether the token may be sent.
            connection.setInstanceFollowRedirects(false);
            // An uncompressed body keeps byte counts aligned with the Range offsets download
            // relies on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", userAgent);
            // The token is only sent back to the origin it was issued for.
            if (sameOrigin(source, current) && token != null && !token.isEmpty()) {
                connection.setRequestProperty("X-Emby-Token", token);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A fresh slot per hop, filled only if this hop's TLS check rejects the chain.
            X509Certificate[] certificateProblem = new X509Certificate[1];
            if (connection instanceof HttpsURLConnection) {
                try {
                    configureTls((HttpsURLConnection) connection, current.getHost(), certificateProblem,
                        insecureTls);
                } catch (Exception error) {
                    throw new IOException("无法初始化 TLS", error);
                }
            }
            int code;
            try {
                // getResponseCode connects and performs the TLS handshake, so certificate
                // rejections surface here as an IOException.
                code = connection.getResponseCode();
            } catch (IOException error) {
                connection.disconnect();
                if (certificateProblem[0] != null) {
                    // The constructor can throw while reading the certificate; in that case the
                    // exception is dropped and the original IOException is thrown instead.
                    try {
                        throw new CertificateProblem(current.getHost(), certificateProblem[0]);
                    } catch (CertificateProblem failure) {
                        throw failure;
                    } catch (Exception ignore) {
                    }
                }
                throw error;
            }
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("重定向缺少地址");
                // A Location beginning with "error" in any case is an upstream error message
                // rather than an address, e.g. "Error: quota" yields a message built from "quota".
                if (location.regionMatches(true, 0, "error", 0, 5)) {
                    throw new IOException(redirectError(location));
                }
                // Relative Location values are resolved against the current hop's URL.
                URL next = new URL(current, location);
                if (!next.getProtocol().equals("https") && !next.getProtocol().equals("http")) {
                    throw new IOException("无效重定向");
                }
                // https to http is refused, while http to https is allowed.
                if (current.getProtocol().equals("https")
                    && !next.getProtocol().equals("https")) {
                    throw new IOException("拒绝降级到未加密下载线路");
                }
                current = next;
                continue;
            }
            // Any other response, including error statuses, is returned still connected; the
            // caller must disconnect it.
            return connection;
        }
        throw new IOException("重定向次数过多");
    }

    static String redirectError(String location) {
        // Keeps the text after the first colon; with no colon, indexOf gives -1 and the whole
        // string is kept.
        String message = location.substring(location.indexOf(':') + 1).trim();
        Charset latin1 = StandardCharsets.ISO_8859_1;
        // If every char fits in one byte, the string is re-read as UTF-8 bytes, repairing text
        // that was decoded one byte per char, e.g. "Ã©" becomes "é". The result is kept only when
        // decoding produced no U+FFFD replacement char.
        if (latin1.newEncoder().canEncode(message)) {
            String decoded = new String(message.getBytes(latin1), StandardCharsets.UTF_8);
            if (decoded.indexOf('\uFFFD') < 0) message = decoded;
        }
        // Caps the message at 240 chars plus an ellipsis.
        if (message.length() > 240) message = message.substring(0, 240) + "…";
        return "播放线路上游错误：" + message + "。请联系服务方确认；已缓存内容保留。";
    }

    static boolean sameOrigin(URL a, URL b) {
        return a.getProtocol().equals(b.getProtocol())
            && a.getHost().equalsIgnoreCase(b.getHost())
            && (a.getPort() < 0 ? a.getDefaultPort() : a.getPort())
            == (b.getPort() < 0 ? b.getDefaultPort() : b.getPort());
    }

    /**
     * Prefers a strong ETag, since If-Range needs a strong validator, then Last-Modified. "" means
     * the response offers no validator.
     */
    static String validator(HttpURLConnection connection) {
        String etag = connection.getHeaderField("ETag");
        if (etag != null && !etag.startsWith("W/")) return etag;
        String modified = connection.getHeaderField("Last-Modified");
        return modified == null ? "" : modified;
    }

    public static void download(String address, String token, File target,
                                long maxBytes, long expected, long reserve,
                                Watch watch) throws IOException {
        download(address, token, target, maxBytes, expected, reserve, watch, null);
    }

    public static void download(String address, String token, File target,
                                long maxBytes, long expected, long reserve,
                                Watch watch, String agent) throws IOException {
        download(address, token, target, maxBytes, expected, reserve, watch, agent, false);
    }

    public static void download(String address, String token, File target,
                                long maxBytes, long expected, long reserve,
                                Watch watch, String agent, boolean insecureTls) throws IOException {
        // maxBytes must be positive; expected <= 0 means the size is unknown and skips the later
        // size checks.
        if (maxBytes <= 0 || expected > maxBytes) {
            throw new IOException("片源超过单文件大小上限");
        }
        // Sidecar next to the target that keeps the validator between runs.
        File metaFile = new File(target.getPath() + ".resume");
        long offset = target.exists() ? target.length() : 0;
        Properties meta = new Properties();
        if (metaFile.exists()) {
            try (InputStream input = new FileInputStream(metaFile)) {
                meta.load(input);
            }
        }
        String validator = meta.getProperty("validator", "");
        // Partial data with no stored validator cannot be resumed conditionally, so it is
        // truncated and the download restarts at 0.
        if (offset > 0 && validator.isEmpty()) {
            try (RandomAccessFile stale = new RandomAccessFile(target, "rw")) {
                stale.setLength(0);
            }
            offset = 0;
        }

        Map<String, String> headers = new HashMap<>();
        if (agent != null && !agent.isEmpty()) headers.put("User-Agent", agent);
        if (offset > 0) {
            // E.g. offset 1000 sends "bytes=1000-"; If-Range makes the server send the full body
            // with 200 if the resource changed.
            headers.put("Range", "bytes=" + offset + "-");
            headers.put("If-Range", validator);
        }
        // Checked before any network traffic.
        if (watch.stopped()) throw new Paused();
        HttpURLConnection connection = open(address, token, headers, insecureTls);
        try {
            int code = connection.getResponseCode();
            long length = connection.getContentLengthLong();
            // 416 with the same validator means the file on disk is already complete.
            if (code == 416 && offset > 0 && validator.equals(validator(connection))
                && ("bytes */" + offset).equals(connection.getHeaderField("Content-Range"))
                && offset <= maxBytes
                && (expected <= 0 || expected == offset)) {
                watch.progress(offset, offset);
                return;
            }
            // Failure carries the code so callers can react to 401 or 403.
            if (code != 200 && code != 206) {
                throw new Failure(code, "下载 HTTP " + code
                    + (code == 401 ? "：登录已过期" : code == 403 ? "：服务器拒绝访问" : ""));
            }

            String type = connection.getContentType();
            // HTML or JSON bodies are rejected before the target file is touched.
            if (type != null && (type.contains("text/html") || type.contains("application/json"))) {
                throw new IOException("服务器返回错误页面，未保存为视频");
            }
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                throw new IOException("不支持压缩的断点响应");
            }
            // For a 200 this is Content-Length, or -1 when unknown.
            long total = length;
            if (code == 206) {
                // E.g. offset 1000 with "bytes 1000-4999/5000" and Content-Length 4000 passes. A
                // missing header becomes the string "null" and fails the match.
                Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
                    .matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                if (!range.matches()) throw new IOException("服务器返回无效 Content-Range");
                long start = Long.parseLong(range.group(1));
                long end = Long.parseLong(range.group(2));
                total = Long.parseLong(range.group(3));
                if (start != offset || end < start || end >= total
                    || (length >= 0 && length != end - start + 1)) {
                    throw new IOException("续传区间不匹配，未拼接文件");
                }
                // Even a 206 must carry the same validator that was sent in If-Range.
                if (offset > 0 && !validator.equals(validator(connection))) {
                    throw new IOException("片源已改变，需删除任务后重新下载");
                }
            } else {
                // A 200 is a full body, so writing restarts at zero whatever the local file holds.
                offset = 0;
            }
            if (total > maxBytes) throw new IOException("实际文件超过大小上限");
            if (expected > 0 && total >= 0 && expected != total) {
                throw new IOException("实际大小与片源信息不符，请刷新片源");
            }

            // Only the remaining bytes are needed: total 5000 with offset 1000 needs 4000 plus
            // reserve. An unknown total checks the reserve alone.
            long required = total > 0 ? Math.max(0, total - offset) : 0;
            if (target.getParentFile().getUsableSpace() < required + reserve) {
                throw new IOException("存储空间不足，已保留安全余量");
            }
            // Truncation is synced before the new validator is stored, so the sidecar never pairs
            // a new validator with old bytes.
            if (offset == 0) {
                try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
                    file.setLength(0);
                    file.getFD().sync();
                }
            }
            // Saved before the body so an interrupted transfer can resume with this validator.
            meta.setProperty("validator", validator(connection));
            try (FileOutputStream output = new FileOutputStream(metaFile)) {
                meta.store(output, "transfer validator");
                output.getFD().sync();
            }

            long written = offset;
            try (InputStream input = connection.getInputStream();
                 RandomAccessFile output = new RandomAccessFile(target, "rw")) {
                if (offset == 0) output.setLength(0);
                output.seek(offset);
                byte[] data = new byte[128 * 1024];
                // Holds the written count at the last free-space check.
                long allocated = offset;
                while (true) {
                    if (watch.stopped()) throw new Paused();
                    int read = input.read(data);
                    if (read < 0) break;
                    long next = written + read;
                    // Stops as soon as the byte count would pass the hard limit or the declared
                    // total.
                    if (next > maxBytes || (total >= 0 && next > total)) {
                        throw new IOException("响应超过声明大小或下载上限");
                    }
                    // Free space is re-checked on the first chunk and then every 4 MiB.
                    if (written - allocated >= 4 * 1024 * 1024 || written == offset) {
                        if (target.getParentFile().getUsableSpace() < reserve + read) {
                            throw new IOException("空间不足，下载已停止");
                        }
                        allocated = written;
                    }
                    output.write(data, 0, read);
                    written = next;
                    // total may be -1 when the size is unknown.
                    watch.progress(written, total);
                }
                // Synced so the file length used as the next resume offset reflects data on disk.
                output.getFD().sync();
            }
            if (total >= 0 && written != total) {
                // EOFException marks a short body; the file and sidecar stay, so the next call
                // resumes from the file's length.
                throw new EOFException("连接提前中断，可续传");
            }
            if (expected > 0 && written != expected) {
                throw new EOFException("文件不完整，可续传");
            }
            if (written == 0) {
                throw new IOException("服务器返回空文件");
            }
            // The final report has received equal to total.
            watch.progress(written, written);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * progress runs after each chunk and may throw to abort. stopped is polled before connecting
     * and before each read.
     */
    public interface Watch {
        void progress(long received, long total) throws IOException;

        boolean stopped();
    }

    /**
     * Thrown when the Watch reports stopped; data already written stays on disk for resuming.
     */
    public static class Paused extends IOException {
        public Paused() {
            super("已暂停，可继续下载");
        }
    }

    public static class Failure extends IOException {
        public final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class CertificateProblem extends IOException {
        public final String host;
        /**
         * The certificate's notAfter time in epoch milliseconds.
         */
        public final long expires;
        /**
         * Same lowercase hex form that trustCertificate accepts, so it can be passed back to pin
         * this host.
         */
        public final String fingerprint;

        CertificateProblem(String host, X509Certificate certificate) throws Exception {
            super("播放线路证书无法验证：" + host + "。可查看证书详情后决定是否信任。");
            this.host = host;
            expires = certificate.getNotAfter().getTime();
            fingerprint = Transfer.fingerprint(certificate);
        }
    }
}
