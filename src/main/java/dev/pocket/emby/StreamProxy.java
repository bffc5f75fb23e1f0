/*
 * Serves one cached video over HTTP on a free loopback port, under a random path, so only the URL
 * from url() matches. A daemon thread accepts connections, caps live sockets at eight and hands
 * each one to a four-thread pool. serve reads one request, parses an optional single Range, reads
 * the first chunk from the cache, then sends headers and streams the rest. Failures are stored in
 * the volatile error field rather than thrown. close stops accepting, closes live sockets and
 * shuts the pool down.
 */
package dev.pocket.emby;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Loopback HTTP server serving byte ranges of a RangeCache. */
public final class StreamProxy implements Closeable {
  private final ServerSocket server; private final RangeCache cache; private final String path;
  private final ExecutorService workers = Executors.newFixedThreadPool(4);
  /**
   * Tracks open client sockets so close can abort them and the accept loop can enforce the cap.
   */
  private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
  private volatile boolean closed; public volatile String error = "";

  public StreamProxy(RangeCache cache, String container) throws IOException {
    // Port 0 lets the system pick a free port. The backlog is 8.
    this.cache = cache; server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1")); path = "/" + UUID.randomUUID() + "/video." + container;
    Thread thread = new Thread(() -> {
      while (!closed) try {
        Socket socket = server.accept(); if (sockets.size() >= 8) { socket.close(); continue; }
        // Execution is rejected once the pool is shut down. The socket is then dropped and the
        // exception goes to the outer catch, which records nothing if the proxy is closed.
        sockets.add(socket); try { workers.execute(() -> serve(socket)); } catch (RejectedExecutionException e) { sockets.remove(socket); socket.close(); throw e; }
      } catch (IOException | RejectedExecutionException e) { if (!closed) error = "本地播放连接失败"; }
    }, "Pocket-loopback");
    thread.setDaemon(true); thread.start();
  }
  public String url() { return "http://127.0.0.1:" + server.getLocalPort() + path; }

  private void status(OutputStream out, int code, String extraHeaders, long length) throws IOException {
    // Any code not listed, in practice 503, gets the Service Unavailable text.
    String text = code == 200 ? "OK" : code == 206 ? "Partial Content" : code == 416 ? "Range Not Satisfiable" : code == 404 ? "Not Found" : "Service Unavailable";
    // Each response closes the connection, so one socket carries exactly one request.
    out.write(("HTTP/1.1 " + code + " " + text + "\r\nConnection: close\r\nAccept-Ranges: bytes\r\nContent-Type: application/octet-stream\r\nContent-Length: " + length + "\r\n" + extraHeaders + "\r\n").getBytes(StandardCharsets.US_ASCII)); out.flush();
  }

  private void serve(Socket socket) {
    // writing turns true once the body starts. Before that point, a failure can still answer 503.
    long start = 0, length; boolean invalidRange = false; boolean writing = false;
    try {
      socket.setSoTimeout(15000); socket.setSendBufferSize(64 * 1024);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
      // An empty stream or a request line over 4096 characters closes the socket without a reply.
      String request = in.readLine(); if (request == null || request.length() > 4096) return;
      String[] parts = request.split(" "); OutputStream out = socket.getOutputStream();
      if (parts.length != 3 || !parts[1].equals(path)) { status(out, 404, "", 0); return; }
      boolean head = parts[0].equals("HEAD"); if (!head && !parts[0].equals("GET")) { status(out, 404, "", 0); return; }
      // Headers end at an empty line or at end of stream.
      String line, range = null; int headerBytes = request.length(); while ((line = in.readLine()) != null && !line.isEmpty()) { headerBytes += line.length(); if (headerBytes > 8192) return; if (line.toLowerCase(Locale.ROOT).startsWith("range:")) range = line.substring(6).trim(); }
      // Headers over 8192 characters in total end the request silently before this point.
      cache.prepare(); long total = cache.total();
      // With total 0 and no Range, end is -1, so the length is 0 and no body is sent.
      long end = total - 1;
      if (range != null) try {
        // Only one range is accepted. Example: total 1000, "bytes=-300" gives 700-999,
        // "bytes=200-5000" clamps to 200-999, and "bytes=-", overflow or several ranges give 416.
        if (!range.matches("bytes=(\\d*)-(\\d*)")) throw new Exception(); String[] v = range.substring(6).split("-", -1);
        if (v[0].isEmpty()) { long suffix = Long.parseLong(v[1]); if (suffix <= 0) throw new Exception(); start = Math.max(0, total - suffix); }
        else { start = Long.parseLong(v[0]); if (!v[1].isEmpty()) end = Math.min(end, Long.parseLong(v[1])); }
        // Example: "bytes=500-100" or a start at or past total is unsatisfiable.
        if (start > end || start >= total) throw new Exception();
      } catch (Exception e) { invalidRange = true; }
      if (invalidRange) { status(out, 416, "Content-Range: bytes */" + total + "\r\n", 0); return; }
      // The first chunk is read before the headers so that a cache failure can still answer 503.
      byte[] buffer = new byte[64 * 1024];
      int n = head ? 0 : cache.read(start, buffer, (int) Math.min(buffer.length, end - start + 1));
      // Any accepted Range header yields 206, even when it covers the whole file.
      int code = range == null ? 200 : 206; String contentRange = range == null ? "" : "Content-Range: bytes " + start + "-" + end + "/" + total + "\r\n";
      length = end - start + 1; status(out, code, contentRange, length);
      if (head) return;
      long position = start;
      for (writing = true; position <= end && !closed; ) {
        // A read of zero or fewer bytes before end ends the response early, and the socket is
        // closed.
        if (n <= 0) throw new EOFException();
        out.write(buffer, 0, n); position += n;
        if (position <= end) n = cache.read(position, buffer, (int) Math.min(buffer.length, end - position + 1));
      }
      out.flush();
    } catch (IOException e) {
      // SocketExceptions, such as a player dropping the connection, are not recorded.
      if (!(e instanceof SocketException) && !closed) error = e.getMessage() == null ? "读取缓存失败" : e.getMessage();
      // After body bytes are sent, the promised length cannot be replaced, so the socket is just
      // closed.
      if (!writing && !socket.isClosed()) try { status(socket.getOutputStream(), 503, "", 0); } catch (IOException ignored) {}
    } finally { sockets.remove(socket); try { socket.close(); } catch (IOException ignored) {} }
  }

  /**
   * Closing the server socket makes the blocked accept throw. closed is already true, so no error
   * is recorded, and shutdownNow interrupts the workers.
   */
  @Override public void close() { closed = true; try { server.close(); } catch (IOException ignored) {} for (Socket s : sockets) try { s.close(); } catch (IOException ignored) {} workers.shutdownNow(); }
}
