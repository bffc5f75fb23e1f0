/*
 * Builds every screen of a single activity in code: each screen method calls shell() to replace
 * the whole view tree, then fills the scrollable body with cards and buttons. Server and disk work
 * runs on a one-thread executor through async(), and results are dropped once generation shows
 * that another screen has been built. Navigation moves from login to library, then to details or
 * episodes, then selectSources, and ends on the downloads list. Filters and paging live in fields,
 * while account, device, watch progress and certificate trust live in SharedPreferences. A
 * repeating Handler tick redraws the downloads list only while it is shown and untouched.
 */
package dev.pocket.emby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Shared palette; BG is also the text color on GREEN primary buttons and on the active nav
     * tab.
     */
    final int BG = Color.rgb(10, 16, 27), CARD = Color.rgb(20, 31, 47);
    final int TEXT = Color.rgb(239, 245, 250), MUTED = Color.rgb(144, 164, 186), GREEN = Color.rgb(139, 232, 210);
    /**
     * page names the current screen and drives the refresher and back handling; query, kind and
     * offset survive library() rebuilds so paging and filters persist; generation is bumped by
     * shell() and compared in async(); lastDownloadSnapshot is the serialized task list last
     * drawn.
     */
    LinearLayout body; TextView subtitle; String page = "", query = "", kind = "Movie,Series"; int offset = 0, generation = 0; String lastDownloadSnapshot = "";
    /**
     * exportFile carries the chosen subtitle from the picker to onActivityResult; net has one
     * thread, so submitted requests run one at a time in submission order.
     */
    File exportFile; final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, so the periodic refresh never
     * replaces views under a finger.
     */
    boolean touching;
    /**
     * Reposts itself every 1400 ms whatever the page, but only redraws when downloads is shown;
     * onResume starts it and onPause removes it.
     */
    final Handler timer = new Handler(); final Runnable tick = new Runnable() { public void run() {
        if (page.equals("downloads") && !touching) downloads(false); timer.postDelayed(this, 1400); } };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The device id is created once with a random UUID, stored under "device", and reused on
        // every later launch.
        Api.deviceId = getSharedPreferences("settings", MODE_PRIVATE).getString("device", "");
        if (Api.deviceId.isEmpty()) { Api.deviceId = UUID.randomUUID().toString(); getSharedPreferences("settings", MODE_PRIVATE).edit().putString("device", Api.deviceId).apply(); }
        // Recovery runs only when no DownloadService.current exists; a failure shows a dialog but
        // startup continues.
        try { if (DownloadService.current == null) Store.recover(this); } catch (Exception e) { error(e); }
        // A "downloads" extra opens the offline list directly; otherwise an empty saved token
        // means login, else library.
        if (getIntent().getBooleanExtra("downloads", false)) downloads(true); else if (Api.saved(this).token.isEmpty()) login(); else library();
    }
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Set before children see the press, and cleared only after they have handled the release.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) touching = true;
        boolean result = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) touching = false;
        return result;
    }
    @Override public void onResume() { super.onResume(); timer.postDelayed(tick, 1400); }
    @Override public void onPause() { timer.removeCallbacks(tick); super.onPause(); }
    /**
     * shutdownNow interrupts pending work; UI callbacks still check isFinishing before touching
     * views.
     */
    @Override public void onDestroy() { net.shutdownNow(); super.onDestroy(); }

    /**
     * Rounds to nearest pixel, e.g. 16 dp at density 2.75 gives 44.0 + 0.5, truncated to 44.
     */
    int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }

    TextView text(String s, int size, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setPadding(0, dp(5), 0, dp(5)); return t; }
    GradientDrawable bg(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(16)); return d; }
    LinearLayout vertical() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }

    void shell(String current, String subtitleText) {
        // Bumping generation first makes every in-flight async() result for the previous screen be
        // ignored.
        generation++;
        page = current;
        LinearLayout root = vertical(); root.setBackgroundColor(BG); root.setPadding(dp(20), dp(12), dp(20), 0);
        // Padding is reapplied with system bar insets added at top and bottom; requestApplyInsets
        // at the end triggers this.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(dp(20), dp(12) + insets.getSystemWindowInsetTop(), dp(20), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = text("片袋", 29, TEXT); brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); top.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView tag = text("POCKET CINEMA", 10, GREEN); tag.setLetterSpacing(.16f); top.addView(tag); root.addView(top);
        subtitle = text(subtitleText, 12, MUTED); root.addView(subtitle);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
        body = vertical(); body.setPadding(0, dp(16), 0, dp(20)); scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout nav = new LinearLayout(this); nav.setPadding(0, dp(8), 0, dp(8));
        // Any page other than downloads or settings, including details and sources, highlights the
        // library tab.
        String active = page.equals("downloads") ? "离线" : page.equals("settings") ? "设置" : "片库";
        String[] labels = {"片库", "离线", "设置"};
        // The library tab resets offset to the first page but keeps query and kind.
        Runnable[] actions = {() -> { offset = 0; library(); }, () -> downloads(true), () -> settings()};
        for (int i = 0; i < labels.length; i++) {
            Button b = button(labels[i], actions[i]); b.setTextColor(labels[i].equals(active) ? BG : MUTED);
            b.setBackground(Ui.pill(labels[i].equals(active) ? GREEN : CARD, dp(16)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(46), 1); lp.setMargins(dp(3), 0, dp(3), 0); nav.addView(b, lp);
        }
        root.addView(nav);
        setContentView(root); root.requestApplyInsets();
    }

    Button button(String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(GREEN); b.setTextSize(13);
        // Minimum widths are zeroed so several buttons can share a row by weight; height stays at
        // least 44 dp.
        b.setMinHeight(dp(44)); b.setMinimumHeight(dp(44)); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(12), dp(7), dp(12), dp(7));
        b.setBackground(Ui.pill(0xff203147, dp(12))); b.setOnClickListener(v -> action.run()); return b;
    }
    Button primary(String label, Runnable action) { Button b = button(label, action); b.setBackground(Ui.pill(GREEN, dp(12))); b.setTextColor(BG); return b; }
    /**
     * Appends itself to the current body, so it must be called after shell() has created that
     * body.
     */
    LinearLayout card() { LinearLayout l = vertical(); l.setPadding(dp(16), dp(14), dp(16), dp(14)); GradientDrawable d = bg(CARD); d.setStroke(dp(1), 0xff23344a); l.setBackground(d); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(14); body.addView(l, lp); return l; }
    /**
     * Adds a hint label and then the input to parent, and returns the input for reading later.
     */
    EditText field(LinearLayout parent, String hint, String value, int type) {
        parent.addView(text(hint, 12, MUTED)); EditText e = new EditText(this); e.setTextColor(TEXT); e.setHintTextColor(MUTED); e.setTextSize(15); e.setSingleLine(true); e.setText(value); e.setInputType(type); e.setPadding(dp(14), 0, dp(14), 0); e.setBackground(Ui.pill(0xff0d1828, dp(12)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)); lp.bottomMargin = dp(12); parent.addView(e, lp); return e;
    }

    FrameLayout poster(JSONObject item, int heightDp) {
        FrameLayout fr = new FrameLayout(this); int[] colors = {0xff314b67, 0xff1a3244, 0xff182b35, 0xff342c54};
        // The gradient start color comes from the Id hash; floorMod keeps the index in 0–3 even
        // for negative hashes, e.g. -5 gives 3, and a missing Id hashes "" to 0, giving the first
        // color.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{colors[Math.floorMod(item.optString("Id").hashCode(), colors.length)], 0xff101925});
        d.setCornerRadius(dp(16)); fr.setBackground(d); fr.setClipToOutline(true);
        // The name text sits under the ImageView and stays visible unless Posters.load fills the
        // image.
        TextView fallback = text(item.optString("Name", "电影"), 23, 0xffb4cbd8); fallback.setGravity(Gravity.CENTER); fallback.setMaxLines(3); fallback.setPadding(dp(14), 0, dp(14), 0); fr.addView(fallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); fr.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Posters.load(this, Api.saved(this), item, image);
        fr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp))); return fr;
    }

    interface Work { Object run() throws Exception; }
    interface Done { void run(Object value) throws Exception; }
    // Results are dropped if the screen was rebuilt (generation changed) while the work ran.
    void async(Work work, Done done) {
        int captured = generation;
        // Errors from both the work and the done callback reach error(); nothing runs if the
        // activity is finishing or the generation changed.
        net.submit(() -> { try { Object value = work.run(); runOnUiThread(() -> { if (!isFinishing() && captured == generation) { try { done.run(value); } catch (Exception e) { error(e); } } }); } catch (Exception e) { runOnUiThread(() -> { if (!isFinishing() && captured == generation) error(e); }); } });
    }
    /**
     * Falls back to toString() when the exception carries no message.
     */
    void error(Exception e) { new AlertDialog.Builder(this).setTitle("暂时无法完成").setMessage(e.getMessage() == null ? e.toString() : e.getMessage()).setPositiveButton("知道了", null).show(); }
    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    void login() {
        shell("login", "连接你的 Emby，给旅途留几部好片。"); LinearLayout c = card(); c.addView(text("连接服务器", 24, TEXT));
        SharedPreferences saved = getSharedPreferences("account", MODE_PRIVATE);
        // A trailing "/emby" is stripped from the stored base before it is shown for editing.
        EditText base = field(c, "服务器地址", saved.getString("base", "").replaceAll("/emby$", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = field(c, "用户名", saved.getString("name", ""), InputType.TYPE_CLASS_TEXT);
        // The password starts empty, is never written to preferences, and is cleared after a
        // successful login.
        EditText password = field(c, "密码（不会保存）", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The click handler is set separately because doLogin needs a reference to this same
        // button.
        Button go = primary("登录并打开片库", () -> {}); c.addView(go);
        go.setOnClickListener(v -> {
            final String normalized;
            // An address that fails normalization shows an error and sends no request.
            try { normalized = Api.normalize(base.getText().toString()); }
            catch (Exception e) { error(e); return; }
            Runnable doLogin = () -> {
                // The generation is captured before the request so a result arriving after the
                // user left the login screen, or closed the activity, is ignored.
                go.setEnabled(false); go.setText("正在连接…"); String u = user.getText().toString(), p = password.getText().toString(); int captured = generation;
                // Authentication uses an Api with empty token and user; username and password go
                // in the request body.
                net.submit(() -> { try { JSONObject response = new Api(normalized, "", "").request("/Users/AuthenticateByName", new JSONObject().put("Username", u).put("Pw", p));
                    // Playback is allowed when Policy is absent; otherwise it needs IsDisabled
                    // false and EnableMediaPlayback true, which defaults to true when missing, so
                    // {IsDisabled:false} gives true.
                    JSONObject userObject = response.getJSONObject("User"); boolean playable = userObject.optJSONObject("Policy") == null || !userObject.getJSONObject("Policy").optBoolean("IsDisabled") && userObject.getJSONObject("Policy").optBoolean("EnableMediaPlayback", true);
                    // commit() writes synchronously on the executor thread, so the account is
                    // stored before the UI callback is posted.
                    saved.edit().putString("base", normalized).putString("name", u).putString("token", response.getString("AccessToken")).putString("user", userObject.getString("Id")).putBoolean("playbackAllowed", playable).commit();
                    runOnUiThread(() -> { if (!isFinishing() && captured == generation) { password.setText(""); offset = 0; library(); } }); }
                    catch (Exception e) { runOnUiThread(() -> { if (!isFinishing() && captured == generation) { go.setEnabled(true); go.setText("登录并打开片库"); error(e); } }); } });
            };
            // Plain HTTP addresses need an explicit confirmation before login; any other scheme
            // logs in directly.
            if (normalized.startsWith("http:")) new AlertDialog.Builder(this).setTitle("这条线路未加密").setMessage("账号与视频将通过 HTTP 传输。若服务器提供 HTTPS，建议使用 HTTPS 地址。")
                    .setNegativeButton("修改地址", null).setPositiveButton("使用此线路", (d, w) -> doLogin.run()).show();
            else doLogin.run();
        });
        body.addView(text("LibVLC 内置播放 · 边看边缓存。\n账号令牌仅存在本机，不包含在安装包中。", 13, MUTED));
    }

    void library() {
        // Without a saved token the library cannot load, so the login screen is shown instead.
        Api api = Api.saved(this); if (api.token.isEmpty()) { login(); return; }
        shell("library", "你的私人片库 · 在线看，也装进口袋"); 
        try { JSONArray downloads = Store.read(this); JSONObject resume = null; long latest = 0;
            // Picks the download with the newest ".watched" stamp among those whose ".time"
            // position exceeds 3000; e.g. A (time 5000, watched 100) beats B (time 2000, watched
            // 200) because B is not past 3000.
            for (int i = 0; i < downloads.length(); i++) { JSONObject d = downloads.getJSONObject(i); long time = getSharedPreferences("watch", MODE_PRIVATE).getLong(d.getString("key") + ".watched", 0);
                if (getSharedPreferences("watch", MODE_PRIVATE).getLong(d.getString("key") + ".time", 0) > 3000 && time > latest) { latest = time; resume = d; } }
            if (resume != null) { LinearLayout c = card(); c.addView(text("继续观看", 11, GREEN)); c.addView(text(resume.optString("name"), 19, TEXT));
                c.addView(text("上次看到 " + PlayerActivity.time(getSharedPreferences("watch", MODE_PRIVATE).getLong(resume.getString("key") + ".time", 0)), 12, MUTED)); JSONObject lastWatched = resume; c.addView(primary("继续播放", () -> play(lastWatched))); }
        } catch (Exception ignored) {}
        body.addView(text(query.isEmpty() ? "今晚，看点什么" : "搜索结果", 25, TEXT)); LinearLayout search = new LinearLayout(this); EditText edit = new EditText(this);
        edit.setTextColor(TEXT); edit.setHintTextColor(MUTED); edit.setTextSize(14); edit.setText(query); edit.setHint("搜索电影、剧集"); edit.setSingleLine(true); edit.setPadding(dp(14), 0, dp(8), 0); edit.setBackground(Ui.pill(CARD, dp(14)));
        // Search trims the input and returns to the first page.
        search.addView(edit, new LinearLayout.LayoutParams(0, dp(48), 1)); Button go = button("搜索", () -> { query = edit.getText().toString().trim(); offset = 0; library(); });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(68), dp(48)); sp.leftMargin = dp(8); search.addView(go, sp); body.addView(search);

        LinearLayout types = new LinearLayout(this);
        String[] typeLabels = {"全部", "电影", "剧集"}; String[] typeValues = {"Movie,Series", "Movie", "Series"};
        for (int i = 0; i < typeLabels.length; i++) {
            String value = typeValues[i];
            // Each filter button stores its comma-separated type value in kind and reloads from
            // the first page.
            Button b = button(typeLabels[i], () -> { kind = value; offset = 0; library(); });
            b.setBackground(Ui.pill(value.equals(kind) ? 0xff304b59 : CARD, dp(18)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1); lp.setMargins(dp(3), dp(12), dp(3), dp(14));
            types.addView(b, lp);
        }
        body.addView(types);
        TextView loading = text("正在读取片库…", 15, MUTED); body.addView(loading);
        // A missing or empty Items array shows the empty message and no paging buttons.
        async(() -> api.items(query, offset, kind), value -> { body.removeView(loading); JSONObject result = (JSONObject) value; JSONArray items = result.optJSONArray("Items"); if (items == null || items.length() == 0) { body.addView(text("没有找到影片，换个关键词试试", 17, TEXT)); return; }
            // Two-column grid: even indices start a new row and odd ones join it.
            LinearLayout row = null; for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); int col = i % 2; if (col == 0) { row = new LinearLayout(this); row.setBaselineAligned(false); body.addView(row); }
                LinearLayout tile = vertical(); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); tp.setMargins(col == 0 ? 0 : dp(7), 0, col == 0 ? dp(7) : 0, dp(22)); row.addView(tile, tp);
                FrameLayout cover = poster(item, 210); cover.setOnClickListener(x -> details(item)); tile.addView(cover);
                TextView name = text(item.optString("Name"), 15, TEXT); name.setMaxLines(2); name.setMinHeight(dp(50)); tile.addView(name);
                tile.addView(text((item.optString("Type").equals("Series") ? "剧集" : "电影") + "  ·  " + item.optString("ProductionYear", "—"), 11, MUTED));
                tile.addView(button(item.optString("Type").equals("Series") ? "选集 →" : "选择片源 →", () -> { if (item.optString("Type").equals("Series")) episodes(item); else selectSources(Collections.singletonList(item), 0); }));
                // With an odd count the last tile is in column 0, so a weighted empty view keeps
                // it at half width; e.g. 5 items pads index 4.
                if (i == items.length() - 1 && col == 0) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); }
            // Paging steps by 50; previous clamps at 0, and next appears while offset plus count
            // is below TotalRecordCount, e.g. 50 + 50 < 120.
            LinearLayout pagination = new LinearLayout(this); if (offset > 0) pagination.addView(button("上一页", () -> { offset = Math.max(0, offset - 50); library(); }));
            if (offset + items.length() < result.optInt("TotalRecordCount")) pagination.addView(button("下一页", () -> { offset += 50; library(); })); body.addView(pagination); });
    }

    void details(JSONObject item) {
        shell("details", "影片详情"); LinearLayout c = card(); c.addView(poster(item, 310)); c.addView(text(item.optString("Name"), 25, TEXT));
        // Shows the listing's overview, or a loading text, until the detail request returns.
        TextView meta = text(item.optString("ProductionYear", ""), 13, GREEN); c.addView(meta); TextView overview = text(item.optString("Overview", "正在读取简介…"), 15, MUTED); c.addView(overview);
        c.addView(primary(item.optString("Type").equals("Series") ? "选择剧集" : "选择播放版本", () -> { if (item.optString("Type").equals("Series")) episodes(item); else selectSources(Collections.singletonList(item), 0); }));
        body.addView(button("返回片库", this::library));
        async(() -> Api.saved(this).detail(item.getString("Id")), value -> { JSONObject detail = (JSONObject) value;
            // RunTimeTicks are 100 ns units, 600,000,000 per minute, so 72,000,000,000 gives 120
            // minutes; zero hides the length.
            overview.setText(detail.optString("Overview", item.optString("Overview", "暂无简介"))); long minutes = detail.optLong("RunTimeTicks") / 600000000L;
            // JSONArray.join quotes each string, so quotes are removed before showing genres.
            meta.setText(detail.optString("ProductionYear", item.optString("ProductionYear", "")) + (minutes > 0 ? "  ·  " + minutes + " 分钟" : "") + (detail.optJSONArray("Genres") != null ? "  ·  " + detail.optJSONArray("Genres").join(" / ").replace("\"", "") : "")); });
    }

    void episodes(JSONObject series) {
        shell("episodes", series.optString("Name") + " · 勾选剧集后逐集选择片源"); body.addView(text("正在读取剧集…", 16, MUTED));
        // Clearing the body removes the loading text before the list is drawn.
        async(() -> Api.saved(this).episodes(series.getString("Id")), value -> { body.removeAllViews(); JSONArray result = (JSONArray) value;
            if (result == null || result.length() == 0) { body.addView(text("暂无可用剧集", 18, TEXT)); return; }
            // boxes and kept are parallel lists indexed the same way; season starts at -999 so the
            // first episode always prints a header.
            ArrayList<CheckBox> boxes = new ArrayList<>(); ArrayList<JSONObject> kept = new ArrayList<>(); LinearLayout toolbar = new LinearLayout(this); body.addView(toolbar); LinearLayout seasonCard = card(); int season = -999;
            // A season header is emitted whenever ParentIndexNumber differs from the previous
            // episode, following the server's order.
            for (int i = 0; i < result.length(); i++) { JSONObject item = result.getJSONObject(i); int s = item.optInt("ParentIndexNumber", 0); if (season != s) { seasonCard.addView(text("第 " + s + " 季", 18, GREEN)); season = s; }
                // Episode numbers are zero-padded to two digits, e.g. 3 shows as E03.
                CheckBox box = new CheckBox(this); box.setTextColor(TEXT); box.setText(String.format(Locale.US, "E%02d  %s", item.optInt("IndexNumber"), item.optString("Name"))); box.setPadding(0, dp(6), 0, dp(6)); boxes.add(box); kept.add(item); seasonCard.addView(box); }
            toolbar.addView(button("全选", () -> { for (CheckBox box : boxes) box.setChecked(true); }));
            toolbar.addView(button("清空", () -> { for (CheckBox box : boxes) box.setChecked(false); }));
            // Collects the episodes whose boxes are checked, in list order, and walks them through
            // source selection.
            toolbar.addView(primary("选择片源", () -> { ArrayList<JSONObject> selected = new ArrayList<>(); for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isChecked()) selected.add(kept.get(i));
                if (selected.isEmpty()) toast("请先选择至少一集"); else selectSources(selected, 0); }));
        });
    }

    void selectSources(List<JSONObject> items, int index) {
        // Shows one item per call; an index past the end ends selection on the downloads list.
        if (index >= items.size()) { downloads(true); return; } JSONObject item = items.get(index); shell("sources", items.size() > 1 ? "选源 " + (index + 1) + " / " + items.size() : "选择播放与缓存版本");
        body.addView(text(item.optString("Name"), 25, TEXT)); body.addView(text("单文件上限 " + Store.size(Store.limit(this)) + " · 保留 512 MiB 空间\n不自动选择最大版本；无小片源时请跳过。", 13, MUTED));
        CheckBox subtitles = new CheckBox(this); subtitles.setText("下载全部文本字幕（默认：中英、默认、强制）"); subtitles.setTextColor(MUTED); body.addView(subtitles);
        body.addView(button("跳过 / 完成选源", () -> selectSources(items, index + 1))); TextView loading = text("正在读取片源…", 16, MUTED); body.addView(loading);
        async(() -> Api.saved(this).sources(item.getString("Id")), value -> { body.removeView(loading); JSONArray result = (JSONArray) value; ArrayList<JSONObject> sources = new ArrayList<>();
            // Sources are sorted by ascending Size; a missing Size counts as Long.MAX_VALUE, so
            // unknown sizes come last.
            for (int i = 0; i < result.length(); i++) sources.add(result.getJSONObject(i)); Collections.sort(sources, (a, b) -> Long.compare(a.optLong("Size", Long.MAX_VALUE), b.optLong("Size", Long.MAX_VALUE)));
            for (JSONObject source : sources) { LinearLayout c = card(); c.addView(text(Api.sourceLabel(source), 17, TEXT)); c.addView(text("可自动保存 " + Api.subtitles(source, false).length() + " 条优先文本字幕；内封字幕保留在原视频中", 12, MUTED));
                long size = source.optLong("Size", -1);
                // Only a known size above the limit disables the buttons; unknown sizes (-1 or 0)
                // ask for confirmation instead.
                boolean oversized = size > Store.limit(this);
                // Playback permission saved at login defaults to true when absent; denied accounts
                // cannot enqueue.
                Button cache = primary(oversized ? "超过大小上限" : "缓存这个版本", () -> { if (!getSharedPreferences("account", MODE_PRIVATE).getBoolean("playbackAllowed", true)) { toast("服务器未授予此账号播放权限"); return; }
                    // After enqueueing, the service is started and selection advances to the next
                    // item.
                    Runnable task = () -> { try { Store.add(this, Api.saved(this), item, source, Api.subtitles(source, subtitles.isChecked())); notifyPermission(); DownloadService.begin(this); toast("已加入下载队列"); selectSources(items, index + 1); } catch (Exception e) { error(e); } };
                    if (size <= 0) new AlertDialog.Builder(this).setTitle("片源大小未知").setMessage("按 " + Store.size(Store.limit(this)) + " 预留空间。实际响应超过上限会停止下载。").setNegativeButton("取消", null).setPositiveButton("继续", (d, w) -> task.run()).show();
                    else task.run(); });
                cache.setEnabled(!oversized); c.addView(cache);
                Button play = button(oversized ? "请选更小版本" : "播放并缓存", () -> { if (!getSharedPreferences("account", MODE_PRIVATE).getBoolean("playbackAllowed", true)) { toast("服务器未授予播放权限"); return; }
                    // Reuses an existing task with the same base, user, item and source; if
                    // several match, the last one wins.
                    Runnable task = () -> { try { Api api = Api.saved(this); JSONArray scan = Store.read(this); String key = null; for (int j = 0; j < scan.length(); j++) { JSONObject old = scan.getJSONObject(j); if (old.optString("base").equals(api.base) && old.optString("user").equals(api.user) && old.optString("item").equals(item.optString("Id")) && old.optString("source").equals(source.optString("Id"))) key = old.getString("key"); }
                        // A reused task is requeued only when it is neither active nor done;
                        // otherwise a new task is added.
                        if (key == null) key = Store.add(this, api, item, source, Api.subtitles(source, subtitles.isChecked())); else if (!DownloadService.active(key) && !Store.get(this, key).optString("state").equals("done")) Store.update(this, key, "queued", "", -1, -1);
                        // The player opens by key immediately, while the download service fills
                        // the cache.
                        notifyPermission(); DownloadService.begin(this); PlayerActivity.open(this, key); } catch (Exception e) { error(e); } };
                    if (size <= 0) new AlertDialog.Builder(this).setTitle("片源大小未知").setMessage("按单文件上限预留空间，超过上限会停止。").setPositiveButton("播放并缓存", (d, w) -> task.run()).setNegativeButton("取消", null).show();
                    else task.run(); });
                play.setEnabled(!oversized); LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)); playParams.topMargin = dp(8); c.addView(play, playParams); } });
    }

    /**
     * Without the grant, the request is made on API 33 and newer; the request code 4 is not handled
     * in onActivityResult.
     */
    void notifyPermission() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 4); }

    void downloads(boolean reset) {
        // reset rebuilds the screen; a refresh with reset false does nothing unless downloads is
        // the current page.
        if (reset) shell("downloads", "边看边缓存 · 下载完成后随时离线看"); else if (!page.equals("downloads")) return;
        try { JSONArray list = Store.read(this);
            // Refreshes skip redrawing when the serialized list equals the last one drawn; reset
            // always redraws.
            String scan = list.toString(); if (!reset && scan.equals(lastDownloadSnapshot)) return; lastDownloadSnapshot = scan;
            // The scroll position is read before clearing and restored after layout, so periodic
            // refreshes keep the user's place.
            int scroll = body.getParent() instanceof ScrollView ? ((ScrollView)body.getParent()).getScrollY() : 0; body.removeAllViews();
            body.addView(text("可用空间 " + Store.size(Store.root(this).getUsableSpace()), 13, GREEN));
            if (!reset) body.post(() -> { if (body.getParent() instanceof ScrollView) ((ScrollView)body.getParent()).scrollTo(0, scroll); });
            if (list.length() == 0) { LinearLayout c = card(); c.addView(text("把下一集装进口袋", 24, TEXT)); c.addView(text("去片库选择影片或剧集。完成下载后，不联网也可以从这里播放。", 15, MUTED)); return; }
            for (int i = 0; i < list.length(); i++) { JSONObject d = list.getJSONObject(i); String key = d.getString("key"), state = d.optString("state"); LinearLayout c = card(); c.addView(text(d.optString("name"), 19, TEXT));
                TextView source = text(d.optString("sourceName"), 12, MUTED); source.setMaxLines(2); c.addView(source);
                c.addView(text((state.equals("done") ? "已完成" : state.equals("downloading") ? "下载中" : state.equals("queued") ? "等待下载" : state.equals("paused") ? "已暂停" : "需要处理") + "  ·  " + Store.size(d.optLong("bytes")) + " / " + Store.size(d.optLong("total", -1)), 13, GREEN));
                // Progress is per mille, bytes × 1000 / total capped at 1000; e.g. 300 of 1200
                // gives 250, and an unknown total gives 0.
                ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setProgressTintList(ColorStateList.valueOf(GREEN)); progress.setMax(1000); long total = d.optLong("total"); progress.setProgress(total > 0 ? (int)Math.min(1000, d.optLong("bytes") * 1000 / total) : 0); c.addView(progress);
                if (!d.optString("message").isEmpty()) c.addView(text(d.optString("message"), 12, MUTED));
                LinearLayout row = new LinearLayout(this); c.addView(row);
                // Finished tasks get play, subtitle export and subtitle retry; every other state
                // gets play only.
                if (state.equals("done")) { row.addView(button("播放", () -> play(d))); row.addView(button("字幕", () -> subtitleFiles(d))); row.addView(button("补字幕", () -> resume(key))); }
                else row.addView(button("播放", () -> play(d)));
                if (state.equals("downloading") || state.equals("queued")) { row.addView(button("暂停", () -> { try { DownloadService.pause(key); Store.update(this, key, "paused", "已请求暂停", -1, -1); downloads(false); } catch (Exception e) { error(e); } }));
                    // Start appears only for a queued task while no download service instance
                    // exists.
                    if (state.equals("queued") && DownloadService.current == null) row.addView(button("开始", () -> resume(key))); }
                else if (!state.equals("done")) row.addView(button("继续", () -> resume(key)));
                // The certificate button appears only for failed tasks that recorded a TLS
                // fingerprint.
                if (state.equals("error") && !d.optString("tlsFingerprint").isEmpty()) row.addView(button("证书", () -> certificate(d)));
                row.addView(button("删除", () -> new AlertDialog.Builder(this).setTitle("删除这项缓存？").setMessage("视频、字幕和下载进度会一起删除。").setNegativeButton("保留", null).setPositiveButton("删除", (x, y) -> {
                    // Deletion is refused while the task is downloading or playing; otherwise
                    // files and cache state are removed and the list redraws.
                    try { if (DownloadService.active(key) || CacheEngine.playing(key)) { toast("请先停止播放和下载后再删除"); return; } Store.remove(this, key); CacheEngine.forget(key); downloads(false); } catch (Exception e) { error(e); } }).show()));
                // All action buttons in a row are given equal weight and small padding so they fit
                // one line.
                for (int childIndex = 0; childIndex < row.getChildCount(); childIndex++) {
                    Button child = (Button)row.getChildAt(childIndex); child.setMinWidth(0); child.setMinimumWidth(0); child.setPadding(dp(4), 0, dp(4), 0);
                    child.setLayoutParams(new LinearLayout.LayoutParams(0, dp(48), 1));
                } }
        } catch (Exception e) { body.addView(text("无法读取任务：" + e.getMessage(), 15, TEXT)); }
    }
    /**
     * Refuses while the task is still active; otherwise it is requeued with an empty message and
     * the service is started.
     */
    void resume(String key) { try { if (DownloadService.active(key)) { toast("正在停止当前任务，请稍后继续"); return; } Store.update(this, key, "queued", "", -1, -1); notifyPermission(); DownloadService.begin(this); downloads(false); } catch (Exception e) { error(e); } }
    void certificate(JSONObject task) {
        String host = task.optString("tlsHost"), fingerprint = task.optString("tlsFingerprint");
        // A missing tlsExpires reads as 0, which formats as the epoch date.
        String expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(task.optLong("tlsExpires")));
        new AlertDialog.Builder(this).setTitle("只信任这个主机的这张证书？").setMessage("主机：" + host + "\n证书到期：" + expiry + "\nSHA-256：\n" + fingerprint + "\n\n系统无法验证这张证书（可能过期或证书链不完整）。确认后仅接受此主机的此指纹，仍校验主机名；其他 HTTPS 连接不受影响。Emby 登录令牌不会转发到其他主机。")
                .setNegativeButton("保持正常校验", null).setPositiveButton("信任并继续", (d, w) -> { try { Transfer.trustCertificate(host, fingerprint); getSharedPreferences("certificates", MODE_PRIVATE).edit().putString(host, fingerprint).commit(); resume(task.getString("key")); } catch (Exception e) { error(e); } }).show();
    }
    static Intent playbackIntent(Context context, JSONObject download) throws Exception {
        // Throws when the cached video file is missing, so no intent is built for an absent file.
        File video = Store.video(context, download); if (!video.exists()) throw new IOException("缓存文件不存在");
        Uri uri = CacheProvider.uri(download.getString("key"), video.getName());
        // The read grant flag plus ClipData lets the receiving app open the provider URI.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(ClipData.newRawUri("video", uri)); return intent;
    }
    void play(JSONObject download) { try { PlayerActivity.open(this, download.getString("key")); } catch (Exception e) { error(e); } }
    /**
     * listFiles returns null when the folder is absent, which shows the same toast as no
     * subtitles.
     */
    void subtitleFiles(JSONObject download) { try { File[] files = Store.folder(this, download).listFiles(f -> f.getName().endsWith(".srt") || f.getName().endsWith(".ass")); if (files == null || files.length == 0) { toast("没有单独字幕；视频可能含内封字幕，可点击补字幕重试"); return; }
        String[] names = new String[files.length]; for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
        // The suggested name replaces slashes and backslashes in the title, e.g. "A/B" with
        // "x.srt" gives "A_B.x.srt".
        new AlertDialog.Builder(this).setTitle("导出字幕（播放器可手动加载）").setItems(names, (d, which) -> { try { exportFile = files[which]; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, download.optString("name").replaceAll("[/\\\\]", "_") + "." + names[which]); startActivityForResult(intent, 12); } catch (Exception e) { error(e); } }).show(); }
        catch (Exception e) { error(e); } }
    /**
     * Copies the chosen subtitle to the picked document on the executor with an 8 KiB buffer; a
     * null output stream becomes an IOException.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 12 && result == RESULT_OK && data != null && exportFile != null) { File source = exportFile; Uri target = data.getData(); async(() -> { try (InputStream in = new FileInputStream(source); OutputStream out = getContentResolver().openOutputStream(target)) { if (out == null) throw new IOException("无法创建文件"); byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n); } return null; }, value -> toast("字幕已导出")); } }

    void settings() {
        shell("settings", "控制缓存体积，给手机留出空间"); LinearLayout limit = card(); limit.addView(text("下载保护", 23, TEXT));
        // The limit is shown in whole GiB through integer division of the stored byte count.
        EditText field = field(limit, "单文件大小上限（GiB，1–100）", String.valueOf(Store.limit(this) / Store.GIB), InputType.TYPE_CLASS_NUMBER);
        // Non-numeric input or values outside 1–100 show an error; valid input is stored in bytes
        // as gib × Store.GIB.
        limit.addView(primary("保存上限", () -> { try { long gib = Long.parseLong(field.getText().toString()); if (gib < 1 || gib > 100) throw new Exception("请输入 1–100"); getSharedPreferences("settings", MODE_PRIVATE).edit().putLong("limit", gib * Store.GIB).apply(); toast("已保存；只影响新任务"); } catch (Exception e) { error(e); } }));
        limit.addView(text("默认 6 GiB / 文件；串行下载。\n空间检查包含未完成队列，并保留 512 MiB。\n仅下载服务器已有原文件，不会自动转码压缩。", 14, MUTED));
        LinearLayout compat = card(); compat.addView(text("播放线路兼容", 22, TEXT));
        EditText userAgent = field(compat, "媒体 User-Agent（默认 VLC）", getSharedPreferences("settings", MODE_PRIVATE).getString("mediaAgent", Transfer.VLC_AGENT), InputType.TYPE_CLASS_TEXT);
        // Empty text or embedded CR or LF is rejected so the header stays a single line.
        compat.addView(button("保存播放请求头", () -> { String agent = userAgent.getText().toString().trim(); if (agent.isEmpty() || agent.contains("\r") || agent.contains("\n")) { toast("请输入单行 User-Agent"); return; } getSharedPreferences("settings", MODE_PRIVATE).edit().putString("mediaAgent", agent).apply(); toast("仅影响媒体与字幕请求"); }));
        compat.addView(text("登录和片库使用设备浏览器请求头。证书例外需在失败任务中逐一确认，仅固定指定主机和证书指纹。", 13, MUTED));
        // Clears both the stored fingerprints and the trust held by Transfer at runtime.
        compat.addView(button("清除已信任的证书", () -> { getSharedPreferences("certificates", MODE_PRIVATE).edit().clear().commit(); Transfer.clearCertificates(); toast("已清除证书指纹信任记录"); }));
        CheckBox allowUnsafeMedia = new CheckBox(this); allowUnsafeMedia.setText("忽略媒体 / 字幕证书错误"); allowUnsafeMedia.setTextColor(TEXT);
        allowUnsafeMedia.setChecked(getSharedPreferences("settings", MODE_PRIVATE).getBoolean("ignoreMediaCertificateErrors", false));
        // Each toggle is written to preferences immediately, with no save button.
        allowUnsafeMedia.setOnCheckedChangeListener((button, enabled) -> getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("ignoreMediaCertificateErrors", enabled).apply());
        compat.addView(allowUnsafeMedia);
        compat.addView(text("默认关闭。开启后不验证播放线路证书和主机名，仅用于你信任的服务器。登录与片库不受此开关影响。对新连接生效。", 12, MUTED));
        LinearLayout account = card(); account.addView(text("账号与本地文件", 22, TEXT)); Api api = Api.saved(this); account.addView(text(api.base.isEmpty() ? "未登录" : api.base, 13, MUTED));
        // Switching accounts is blocked while any download service instance exists.
        account.addView(button("切换 / 重新登录", () -> { if (DownloadService.current != null) { toast("请先暂停全部下载并等待停止"); return; } login(); }));
        account.addView(text("缓存位于 App 专属目录，卸载会删除。\n内置播放器自动加载字幕；也可单独导出。\n强行停止 App 后，请打开离线列表继续任务。", 14, MUTED));
        LinearLayout player = card(); player.addView(text("内置播放器", 22, TEXT));
        CheckBox software = new CheckBox(this); software.setText("使用软件解码"); software.setTextColor(TEXT); software.setChecked(getSharedPreferences("settings", MODE_PRIVATE).getBoolean("playerSoftware", false));
        // The decoding choice is stored as soon as it is toggled.
        software.setOnCheckedChangeListener((button, enabled) -> getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("playerSoftware", enabled).apply());
        player.addView(software); player.addView(text("默认优先硬件解码。遇到黑屏或格式兼容问题时可尝试软件解码；功耗可能更高。", 12, MUTED));
        body.addView(text("片袋 0.2.0 · LibVLC 3.6.5 · Android 8+\n使用获准播放的原文件流缓存。\n后台任务受系统及厂商电池策略限制。\n不收集分析数据，不内置账号。", 12, MUTED));
    }

    /**
     * Sub-screens return to the library; library, downloads and login fall through to the default
     * back behavior.
     */
    @Override public void onBackPressed() { if (page.equals("details") || page.equals("sources") || page.equals("episodes") || page.equals("settings")) library(); else super.onBackPressed(); }
}
