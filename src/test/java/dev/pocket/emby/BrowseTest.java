/*
 * Drives MainActivity under Robolectric against the test server to check sign-in, library
 * browsing, details and episode selection from the user's side. Each test fills the served library
 * with put, signs in, clicks views found by their label and waits for background loads before it
 * asserts on rendered text, the page field or stored preferences. Results arrive through the main
 * looper, so checks follow waitFor, waitText or loaded instead of coming right after a click.
 * shelf() is the fixture shared by three tests: two films, one with a poster and a properties
 * sidecar, and a series spanning two seasons.
 */
package dev.pocket.emby;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends Harness {
    /**
     * Writes a blank 40x60 RGB image as PNG so the library has a poster that really decodes; only
     * Heat gets one.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Heat's info.properties provides the overview, the comma-separated genres and 170 minutes
     * that the details test reads back; the Dark files follow the SnnEmm pattern, so they form
     * seasons 1 and 2 with three episodes in all.
     */
    void shelf() throws Exception {
        put("Heat (1995)/Heat 1080p h264.mkv", bytes(3000));
        put("Heat (1995)/poster.png", png());
        put("Heat (1995)/info.properties", "overview=洛杉矶的警匪对决。\ngenres=犯罪, 剧情\nminutes=170\n");
        put("Alien (1979)/Alien 720p.mp4", bytes(2000));
        put("Dark/Dark S01E01 Secrets.mkv", bytes(1000));
        put("Dark/Dark S01E02 Lies.mkv", bytes(1000));
        put("Dark/Dark S02E01 Ghosts.mkv", bytes(1000));
    }

    /**
     * Runs the sign-in button through its outcomes in order: a non-HTTP scheme is refused before
     * any request, a plain-HTTP address first asks for confirmation, a wrong password reports the
     * server's 401 and leaves page at "login", and the right password reaches the library.
     */
    @Test public void signInRefusesBadAddressWarnsOnHttpAndReportsWrongPassword() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity main = controller.get();
        List<android.widget.EditText> fields = fields(main);
        // The first field is the server address; the ftp scheme is rejected locally with a message
        // dialog.
        fields.get(0).setText("ftp://example.com");
        click(main, "登录并打开片库");
        assertTrue(((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("请输入完整服务器地址"));
        // A web-UI path is entered, yet the stored base is server.base() plus "/emby", so whatever
        // path the user pastes is normalised away.
        fields.get(0).setText(server.base() + "/web/index.html");
        fields.get(1).setText("anna");
        fields.get(2).setText("wrong");
        click(main, "登录并打开片库");
        AlertDialog warning = dialog();
        assertEquals("这条线路未加密", shadowTitle(warning));
        // Only confirming the unencrypted warning sends the request; waitFor then waits for a
        // different dialog object, the error report, rather than reading the warning a second
        // time.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog() != warning);
        assertTrue(message(dialog()).contains("HTTP 401：账号或密码错误"));
        assertEquals("login", main.page);
        fields.get(2).setText("secret");
        click(main, "登录并打开片库");
        // The correct password shows the same warning again, and the page switches only after the
        // login finishes off the main thread.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.page.equals("library"));
        // A successful login keeps base, name, token, user id and the playback permission flag in
        // the "account" preferences.
        SharedPreferences account = app.getSharedPreferences("account", 0);
        assertEquals(server.base() + "/emby", account.getString("base", ""));
        assertEquals("anna", account.getString("name", ""));
        assertFalse(account.getString("token", "").isEmpty());
        assertFalse(account.getString("user", "").isEmpty());
        assertTrue(account.getBoolean("playbackAllowed", false));
        // Back while signing in again: the answer that comes after the activity is gone is dropped.
        click(main, "设置");
        click(main, "切换 / 重新登录");
        fields(main).get(2).setText("secret");
        android.widget.TextView go = view(main, "登录并打开片库");
        go.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (!go.getText().toString().equals("正在连接…")) shadowOf(Looper.getMainLooper()).runOneTask(); // the request runs; its answer waits in the queue
        main.onBackPressed();
        controller.pause().stop().destroy();
        // Waiting for the net executor makes sure the request thread has finished, so idling the
        // looper afterwards really delivers the late answer, and page still reads "login".
        assertTrue(main.net.awaitTermination(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("login", main.page);
    }

    /**
     * The unfiltered list must show all three titles together with a kind-and-year line, where the
     * series shows a dash for its missing year, then the kind filters, search and paging.
     */
    @Test public void libraryShowsPostersFiltersSearchesAndPages() throws Exception {
        shelf();
        MainActivity main = signIn("anna", "secret");
        String shown = screen(main);
        assertTrue(shown.contains("Alien") && shown.contains("Heat") && shown.contains("Dark") && shown.contains("剧集  ·  —") && shown.contains("电影  ·  1995"));
        List<ImageView> images = new ArrayList<>();
        for (View view : views(main)) if (view instanceof ImageView) images.add((ImageView) view);
        waitFor(() -> images.stream().anyMatch(image -> image.getDrawable() != null));
        // Only Heat has a poster, so exactly one ImageView ends up with a drawable once loading
        // settles.
        assertEquals(1, images.stream().filter(image -> image.getDrawable() != null).count());
        click(main, "剧集");
        loaded(main);
        assertTrue(screen(main).contains("Dark") && !screen(main).contains("Heat"));
        click(main, "电影");
        loaded(main);
        assertTrue(screen(main).contains("Heat") && !screen(main).contains("Dark"));
        click(main, "全部");
        fields(main).get(0).setText("hea");
        click(main, "搜索");
        loaded(main);
        assertTrue(screen(main).contains("搜索结果") && screen(main).contains("Heat") && !screen(main).contains("Alien"));
        fields(main).get(0).setText("nothing");
        click(main, "搜索");
        waitText(main, "没有找到影片，换个关键词试试");

        // Fifty-two extra films make the "Film" search span two pages: page one ends at Film 49
        // and has no previous button, page two starts past it, holds Film 51 and has no next
        // button.
        for (int i = 0; i < 52; i++) put(String.format("Film %02d/Film %02d.mkv", i, i), bytes(100));
        fields(main).get(0).setText("Film");
        click(main, "搜索");
        loaded(main);
        assertTrue(screen(main).contains("Film 49") && !screen(main).contains("Film 50") && all(main, "上一页").isEmpty());
        click(main, "下一页");
        loaded(main);
        assertTrue(screen(main).contains("Film 51") && !screen(main).contains("Film 49") && all(main, "下一页").isEmpty());
        click(main, "上一页");
        loaded(main);
        assertTrue(screen(main).contains("Film 00"));
    }

    @Test public void detailsShowOverviewYearMinutesAndGenres() throws Exception {
        shelf();
        MainActivity main = signIn("anna", "secret");
        ((View) view(main, "Heat").getParent()).performClick(); // the poster, whose fallback text is the name
        assertEquals("details", main.page);
        // Year from the folder name, minutes from the sidecar, and the comma-separated genres
        // joined with " / ".
        waitText(main, "1995  ·  170 分钟  ·  犯罪 / 剧情");
        view(main, "洛杉矶的警匪对决。");
        // The version picker leads from details to the sources list, whose cards carry the cache
        // button.
        click(main, "选择播放版本");
        waitText(main, "缓存这个版本");
    }

    @Test public void episodesHaveSeasonsSelectionAndSources() throws Exception {
        shelf();
        MainActivity main = signIn("anna", "secret");
        click(main, "选集 →");
        waitText(main, "第 2 季");
        view(main, "第 1 季");
        click(main, "选择片源");
        // With no episode ticked, the source step is refused with a toast.
        assertEquals("请先选择至少一集", toast());
        List<CheckBox> boxes = new ArrayList<>();
        for (View view : views(main)) if (view instanceof CheckBox) boxes.add((CheckBox) view);
        // Labels are episode number plus title, season 1 before season 2; numbering restarts each
        // season, so E01 appears twice.
        assertEquals(List.of("E01  Secrets", "E02  Lies", "E01  Ghosts"), boxes.stream().map(box -> box.getText().toString()).toList());
        click(main, "全选");
        assertTrue(boxes.stream().allMatch(CheckBox::isChecked));
        click(main, "清空");
        assertTrue(boxes.stream().noneMatch(CheckBox::isChecked));
        // Ticking Lies and Ghosts gives a two-step source choice whose first step is Lies, the
        // earlier ticked episode.
        boxes.get(1).setChecked(true);
        boxes.get(2).setChecked(true);
        click(main, "选择片源");
        assertEquals("sources", main.page);
        view(main, "选源 1 / 2");
        view(main, "Lies");
        waitText(main, "缓存这个版本");
    }
}
