package dev.pocket.emby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.EmbyServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: a library folder served by the Emby stand-in, and taps on the screen. */
abstract class Harness {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    File library;
    EmbyServer server;
    Application app;

    /** The stand-in's HTTPS media port: -1 for none, 0 for a free one. */
    int mediaPort() { return -1; }

    @Before public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        library = temp.newFolder("library");
        put("users.properties", "anna=secret\nkid=play;noplayback\n");
        server = new EmbyServer(library, 0, mediaPort());
    }

    @After public void stopServer() { server.stop(); }

    File put(String path, byte[] content) throws Exception {
        File file = new File(library, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    File put(String path, String text) throws Exception { return put(path, text.getBytes(StandardCharsets.UTF_8)); }

    static byte[] bytes(int size) { byte[] data = new byte[size]; new Random(size).nextBytes(data); return data; }

    /** Runs the main looper, letting the app's own threads work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.nanoTime() + 30_000_000_000L; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void views(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
    }

    static List<View> views(Activity activity) { List<View> out = new ArrayList<>(); views(activity.getWindow().getDecorView(), out); return out; }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity)) if (view instanceof TextView && !(view instanceof EditText)) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    static List<TextView> all(Activity activity, String text) {
        List<TextView> out = new ArrayList<>();
        for (View view : views(activity)) if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) out.add((TextView) view);
        return out;
    }

    static TextView view(Activity activity, String text) {
        List<TextView> found = all(activity, text);
        assertTrue("no view shows " + text + " in\n" + screen(activity), !found.isEmpty());
        return found.get(0);
    }

    static void click(Activity activity, String text) { view(activity, text).performClick(); }

    static void waitText(Activity activity, String text) throws Exception { waitFor(() -> screen(activity).contains(text)); }

    static List<EditText> fields(Activity activity) {
        List<EditText> out = new ArrayList<>();
        for (View view : views(activity)) if (view instanceof EditText) out.add((EditText) view);
        return out;
    }

    static AlertDialog dialog() { AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); assertNotNull(dialog); return dialog; }

    /** Taps the latest dialog's positive button; its listener runs from the main looper. */
    static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Does the host's part of DownloadService.begin: builds the service with the intent the app started. */
    ServiceController<DownloadService> startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("the app started no service", intent);
        shadowOf(app).clearStartedServices();
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** Waits while the service's worker runs the queue, then lets the host destroy it. */
    static void finish(ServiceController<DownloadService> service) throws Exception {
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    void runService() throws Exception { finish(startService()); }

    static void loaded(Activity activity) throws Exception { waitFor(() -> !screen(activity).contains("正在读取片库")); }

    static String shadowTitle(AlertDialog dialog) { return shadowOf(dialog).getTitle().toString(); }
    static String message(AlertDialog dialog) { return shadowOf(dialog).getMessage().toString(); }

    /** Taps an item of the latest dialog's list. */
    static void choose(String item) {
        List<CharSequence> items = Arrays.asList(shadowOf(dialog()).getItems());
        assertTrue(item + " not in " + items, items.contains(item));
        shadowOf(dialog()).clickOnItem(items.indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\n你好\n";

    /** Serves Heat, one version with the given bytes and a subtitle per language, signs in and opens its versions. */
    MainActivity heatSources(byte[] video, String... languages) throws Exception {
        put("Heat (1995)/Heat 720p.mkv", video);
        for (String language : languages) put("Heat (1995)/Heat 720p." + language + ".srt", SRT);
        MainActivity main = signIn("anna", "secret");
        pick(main, "Heat");
        waitText(main, "缓存这个版本");
        return main;
    }

    /** The same, cached by the download service as the app runs it, with the downloads list showing it. */
    MainActivity heatDownloaded(byte[] video, String... languages) throws Exception {
        MainActivity main = heatSources(video, languages);
        click(main, "缓存这个版本");
        runService();
        main.downloads(true);
        return main;
    }

    /** Goes back to the library and opens the versions of a film. */
    static void reopen(MainActivity main, String name) throws Exception {
        click(main, "片库");
        loaded(main);
        pick(main, name);
        waitText(main, "缓存这个版本");
    }

    /** The tile's button of a film or series on the library screen. */
    static void pick(Activity activity, String name) {
        for (TextView view : all(activity, name)) if (!(view.getParent() instanceof android.widget.FrameLayout)) {
            ViewGroup tile = (ViewGroup) view.getParent();
            tile.getChildAt(tile.getChildCount() - 1).performClick();
            return;
        }
        throw new AssertionError("no tile " + name);
    }

    /** A button in the card whose first text starts with the given label. */
    static TextView cardButton(Activity activity, String label, String button) {
        for (View view : views(activity)) if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(label)) {
            for (View inCard : views((View) view.getParent())) if (inCard instanceof TextView && ((TextView) inCard).getText().toString().equals(button)) return (TextView) inCard;
        }
        throw new AssertionError("no " + button + " for " + label + " in\n" + screen(activity));
    }

    static List<View> views(View root) { List<View> out = new ArrayList<>(); views(root, out); return out; }

    JSONObject task(String name) throws Exception {
        JSONArray tasks = Store.read(app);
        for (int i = 0; i < tasks.length(); i++) if (tasks.getJSONObject(i).getString("name").equals(name)) return tasks.getJSONObject(i);
        return null;
    }

    MainActivity open(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup().get(); }

    /** Signs in through the login screen, as a user would, and waits for the library. */
    MainActivity signIn(String user, String password) throws Exception {
        MainActivity main = open(new Intent(app, MainActivity.class));
        List<EditText> fields = fields(main);
        fields.get(0).setText(server.base());
        fields.get(1).setText(user);
        fields.get(2).setText(password);
        click(main, "登录并打开片库");
        confirm();
        waitFor(() -> main.page.equals("library"));
        loaded(main);
        return main;
    }
}
