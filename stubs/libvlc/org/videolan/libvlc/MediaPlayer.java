// Stand-in for LibVLC's MediaPlayer (a renderer, not rebuilt here). It reads the media it is given,
// an http(s) address (with a Range request from the position it resumes or seeks to) or a file,
// at a steady pace, and reports events to its listener on the main looper. Time and length come
// from the bytes read at one nominal rate (RATE bytes make a second). Nothing is decoded or drawn.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Reads the media's bytes on a daemon thread, one CHUNK every PACE_MS while playing, and turns the
 * bytes read into time; play, pause, setTime and stop hand their state to that thread under the
 * object lock and wake it with notifyAll.
 */
public class MediaPlayer {
    public static final long RATE = 64 * 1024;
    static final int CHUNK = 64 * 1024, PACE_MS = 25;

    public interface EventListener { void onEvent(Event event); }

    public static class Event {
        public static final int Buffering = 1, Playing = 2, Paused = 3, TimeChanged = 4, EndReached = 5, EncounteredError = 6;
        public final int type;
        private final long value;
        Event(int type, long value) { this.type = type; this.value = value; }
        public float getBuffering() { return value; }
        public long getTimeChanged() { return value; }
    }

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN }

    public static class TrackDescription {
        public final int id;
        public final String name;
        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Uri> slaves = new ArrayList<>();
    private volatile EventListener listener;
    private Media media;
    private Thread reader;
    private volatile boolean playing, opened, closed;
    private volatile long position, size = -1, seekTo = -1;
    private int spuTrack = -1, audioTrack = 1;
    private long spuDelay;
    private float rate = 1;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;

    public MediaPlayer(LibVLC lib) { }

    /**
     * Empty in this stub and every argument is ignored, unlike LibVLC, which attaches its video
     * output to the layout.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) { }
    public void detachViews() { }
    public void setEventListener(EventListener listener) { this.listener = listener; }
    public synchronized void setMedia(Media media) { this.media = media; }

    public synchronized void play() {
        if (closed || media == null) return;
        playing = true;
        if (reader == null) { reader = new Thread(this::read, "vlc-stand-in"); reader.setDaemon(true); reader.start(); }
        else if (opened) post(Event.Playing, 0);
        notifyAll();
    }

    public synchronized void pause() { if (playing) { playing = false; post(Event.Paused, 0); } }
    public boolean isPlaying() { return playing; }
    public boolean isSeekable() { return size > 0; }
    public long getTime() { return position * 1000 / RATE; }
    public long getLength() { return size > 0 ? size * 1000 / RATE : -1; }

    public synchronized void setTime(long time) {
        position = Math.max(0, time) * RATE / 1000;
        seekTo = position;
        notifyAll();
    }

    public synchronized void stop() { closed = true; playing = false; notifyAll(); if (reader != null) reader.interrupt(); }
    public void release() { stop(); }

    /**
     * Only the address is kept here, unlike LibVLC, which loads the subtitle file as a track.
     */
    public void addSlave(int type, Uri uri, boolean select) { slaves.add(uri); if (select) spuTrack = slaves.size(); }

    public TrackDescription[] getSpuTracks() {
        TrackDescription[] tracks = new TrackDescription[slaves.size() + 1];
        tracks[0] = new TrackDescription(-1, "Disable");
        for (int i = 0; i < slaves.size(); i++) tracks[i + 1] = new TrackDescription(i + 1, slaves.get(i).getLastPathSegment());
        return tracks;
    }
    public int getSpuTrack() { return spuTrack; }
    public void setSpuTrack(int id) { spuTrack = id; }
    /**
     * Always one fixed track in this stub, unlike LibVLC, which lists the audio tracks of the
     * media.
     */
    public TrackDescription[] getAudioTracks() { return new TrackDescription[] {new TrackDescription(1, "Track 1")}; }
    public int getAudioTrack() { return audioTrack; }
    public void setAudioTrack(int id) { audioTrack = id; }
    /**
     * Only stored in this stub: the reader keeps the same pace, unlike LibVLC, where the playback
     * speed changes.
     */
    public void setRate(float rate) { this.rate = rate; }
    public float getRate() { return rate; }
    public long getSpuDelay() { return spuDelay; }
    public void setSpuDelay(long delay) { spuDelay = delay; }
    public ScaleType getVideoScale() { return scale; }
    /**
     * Only stored in this stub, unlike LibVLC, which rescales the video it draws.
     */
    public void setVideoScale(ScaleType scale) { this.scale = scale; }

    private void post(int type, long value) {
        main.post(() -> { EventListener current = listener; if (current != null && !closed) current.onEvent(new Event(type, value)); });
    }

    /** Opens the media at the given byte position: a file, or http(s) with a Range request past 0. */
    private InputStream open(long from) throws IOException {
        Uri uri = media.uri;
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            FileInputStream input = new FileInputStream(file);
            size = file.length();
            input.getChannel().position(from);
            return input;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setReadTimeout(20000);
        if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
        int code = connection.getResponseCode();
        if (code != 200 && code != 206) throw new IOException("HTTP " + code);
        Matcher range = Pattern.compile("bytes \\d+-\\d+/(\\d+)").matcher(String.valueOf(connection.getHeaderField("Content-Range")));
        size = range.matches() ? Long.parseLong(range.group(1)) : connection.getContentLengthLong();
        if (code == 200 && from > 0) throw new IOException("range ignored");
        return connection.getInputStream();
    }

    private void read() {
        InputStream input = null;
        byte[] buffer = new byte[CHUNK];
        try {
            while (true) {
                synchronized (this) {
                    while (!playing && !closed) wait();
                    if (closed) return;
                    if (seekTo >= 0) { position = seekTo; seekTo = -1; if (input != null) { input.close(); input = null; } }
                }
                if (input == null) {
                    if (!opened) post(Event.Buffering, 0);
                    if (size > 0 && position >= size) input = InputStream.nullInputStream();
                    else input = open(position);
                    if (!opened) { opened = true; post(Event.Buffering, 100); post(Event.Playing, 0); }
                }
                int count = input.read(buffer);
                if (count < 0) {
                    synchronized (this) { if (seekTo >= 0) continue; playing = false; }
                    post(Event.EndReached, 0);
                    synchronized (this) { while (!playing && !closed) wait(); if (closed) return; if (seekTo < 0) seekTo = 0; }
                    continue;
                }
                synchronized (this) { if (seekTo < 0) position += count; }
                post(Event.TimeChanged, getTime());
                Thread.sleep(PACE_MS);
            }
        } catch (InterruptedException stopped) {
            // stop() or release() ended the reader.
        } catch (IOException error) {
            if (!closed) { playing = false; post(Event.EncounteredError, 0); }
        } finally {
            try { if (input != null) input.close(); } catch (IOException ignored) { }
        }
    }
}
