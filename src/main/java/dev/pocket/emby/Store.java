/*
 * Keeps the download job list as a JSON array in the atomic file jobs.json under the app's private
 * files directory, and gives each job a folder named by its key under the movies root. Every
 * method that reads or rewrites the list holds LOCK for the whole read-modify-write, so concurrent
 * updates cannot drop each other's changes. Because Java monitors are reentrant, read and write
 * may take LOCK again inside those blocks. add checks the source, the size cap, duplicates and
 * free space before saving a queued job. update, certificate and recover patch saved fields, and
 * remove deletes a job's files and then its entry.
 */
package dev.pocket.emby;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistent job store. */
public final class Store {
  static final long GIB = 1024L * 1024 * 1024;
  static final long RESERVE = 512L * 1024 * 1024;
  static final Object LOCK = new Object();
  /**
   * Prefers the app's external files directory and falls back to internal storage when
   * getExternalFilesDir returns null.
   */
  static File root(Context c) {
    File r = c.getExternalFilesDir("movies"); if (r == null) r = new File(c.getFilesDir(), "movies");
    r.mkdirs();
    return r; }
  /**
   * Negative sizes mean unknown. Example: 1610612736 bytes gives "1.50 GiB", and 10485760 gives
   * "10.0 MiB".
   */
  static String size(long b) { if (b < 0) return "大小未知"; if (b >= GIB) return String.format(Locale.US, "%.2f GiB", b / (double) GIB); return String.format(Locale.US, "%.1f MiB", b / (1024.0 * 1024)); }
  /**
   * A missing jobs.json reads as an empty list, so the first run needs no setup.
   */
  static JSONArray read(Context c) throws Exception { synchronized (LOCK) { AtomicFile file = new AtomicFile(new File(c.getFilesDir(), "jobs.json")); try { return new JSONArray(new String(file.readFully(), "UTF-8")); } catch (FileNotFoundException e) { return new JSONArray(); } } }
  /**
   * finishWrite commits the new content. On any failure, failWrite discards the partial file so
   * the previous jobs.json stays intact, and the exception is rethrown.
   */
  static void write(Context c, JSONArray a) throws Exception { synchronized (LOCK) { AtomicFile file = new AtomicFile(new File(c.getFilesDir(), "jobs.json")); FileOutputStream out = null; try { out = file.startWrite(); out.write(a.toString().getBytes("UTF-8")); file.finishWrite(out); } catch (Exception e) { if (out != null) file.failWrite(out); throw e; } } }
  /**
   * Returns a freshly parsed object, so changes to it are not saved unless written back.
   */
  static JSONObject get(Context c, String k) throws Exception { synchronized (LOCK) { JSONArray a = read(c); for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("key").equals(k)) return a.getJSONObject(i); return null; } }
  /**
   * Null state or message and negative bytes or total mean leave that field unchanged. The list is
   * rewritten even when no job matches.
   */
  static void update(Context c, String k, String state, String msg, long bytes, long total) throws Exception { synchronized (LOCK) { JSONArray a = read(c); for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i); if (!o.getString("key").equals(k)) continue; if (state != null) o.put("state", state); if (msg != null) o.put("message", msg); if (bytes >= 0) o.put("bytes", bytes); if (total >= 0) o.put("total", total); } write(c, a); } }
  static void recover(Context c) throws Exception { synchronized (LOCK) { JSONArray a = read(c); for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i); if ("downloading".equals(o.optString("state"))) o.put("state", "paused").put("message", "上次下载中断，点击继续"); } write(c, a); } }
  /**
   * The per-file cap defaults to 6 GiB when no setting is stored.
   */
  static long limit(Context c) { return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("limit", 6 * GIB); }
  static void certificate(Context c, String k, Transfer.CertificateProblem p) throws Exception { synchronized (LOCK) { JSONArray a = read(c); for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i); if (k.equals(o.optString("key"))) o.put("tlsHost", p.host).put("tlsFingerprint", p.fingerprint).put("tlsExpires", p.expires); } write(c, a); } }
  static String add(Context c, Api api, JSONObject item, JSONObject src, JSONArray subtitles) throws Exception {
    synchronized (LOCK) {
      String container = src.optString("Container", "mkv").toLowerCase(Locale.ROOT);
      // Maps server container names to file extensions. A source with no Container is treated as
      // mkv.
      if (container.equals("mpegts")) container = "ts"; else if (container.equals("matroska")) container = "mkv"; else if (container.equals("asf")) container = "wmv";
      if (!container.matches("mp4|mkv|avi|mov|m4v|ts|m2ts|webm|wmv|mpg|mpeg")) throw new IOException("此片源不是支持的单视频文件，请选择其他版本");
      if (src.optBoolean("RequiresOpening") || src.optBoolean("IsInfiniteStream")) throw new IOException("暂不支持需要动态打开的片源");
      // A missing Size yields -1, which skips the cap check below.
      long expected = src.optLong("Size", -1), limit = limit(c);
      if (expected > limit) throw new IOException("片源超过 " + size(limit) + " 单文件上限");
      JSONArray a = read(c); long reserved = 0;
      // A job is a duplicate when base, item and source match. Each unfinished job reserves its
      // remaining bytes, using its limit when total is unknown. Example: total -1, limit 6 GiB and
      // 1 GiB done reserves 5 GiB.
      for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i); if (o.optString("base").equals(api.base) && o.optString("item").equals(item.getString("Id")) && o.optString("source").equals(src.getString("Id"))) throw new IOException("该片源已经在下载列表中"); if (!o.optString("state").equals("done")) { long total = o.optLong("total", -1); if (total <= 0) total = o.optLong("limit"); reserved += Math.max(0, total - o.optLong("bytes")); } }
      // Needs room for the reserved bytes, plus this source (or the full cap when its size is
      // unknown), plus 512 MiB.
      if (root(c).getUsableSpace() < reserved + (expected > 0 ? expected : limit) + RESERVE) throw new IOException("空间不足：已计入队列中的其他任务及 512 MiB 安全余量");
      String key = UUID.randomUUID().toString();
      String series = item.optString("SeriesName", ""), name = item.optString("Name", "视频"), title = (series.isEmpty() ? name : series + " " + name).trim();
      JSONObject job = new JSONObject().put("key", key).put("base", api.base).put("user", api.user).put("item", item.getString("Id")).put("source", src.getString("Id")).put("name", title).put("sourceName", src.optString("Name")).put("ext", container).put("expected", expected).put("total", expected).put("limit", limit).put("bytes", 0).put("state", "queued").put("message", "").put("subtitles", subtitles);
      // The key is new, so mkdirs fails only on a real error. The job has not been written yet, so
      // a failure leaves no entry.
      File folder = new File(root(c), key); if (!folder.mkdirs()) throw new IOException("无法创建缓存目录");
      job.put("poster", item.optString("Id")).put("year", item.optString("ProductionYear", "")).put("overview", item.optString("Overview", ""));
      a.put(job); write(c, a); return key;
    }
  }
  static File folder(Context c, JSONObject o) throws Exception { return new File(root(c), o.getString("key")); }
  static File video(Context c, JSONObject o) throws Exception { return new File(folder(c, o), "video." + o.getString("ext")); }
  /**
   * Deleting stops at the first file that cannot be removed and throws before write, so the entry
   * remains, though earlier files may already be gone.
   */
  static void remove(Context c, String k) throws Exception { synchronized (LOCK) { JSONArray a = read(c), kept = new JSONArray(); for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i); if (!o.getString("key").equals(k)) kept.put(o); else { File d = folder(c, o); File[] ff = d.listFiles(); if (ff != null) for (File f : ff) if (!f.delete()) throw new IOException("文件仍被占用，稍后再试"); d.delete(); } } write(c, kept); } }
}
