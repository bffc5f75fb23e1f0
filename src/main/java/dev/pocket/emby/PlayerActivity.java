/*
 * Plays one cached video item with LibVLC in a full-screen activity with overlay controls for
 * seeking, tracks, speed, subtitle delay and touch locking. onCreate looks up the job record named
 * by the "key" extra, reads the saved resume time, builds the views and calls load. load picks a
 * media source on a worker thread and hands it back to the UI thread, which starts the decoder. A
 * repeating tick then refreshes the seek bar, clock, cache bar and status line, and saves the
 * position every few seconds. loadGeneration makes results from older loads ignored, and dead
 * makes every callback stop once the activity is destroyed.
 */
package dev.pocket.emby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class PlayerActivity extends Activity {
    /**
     * Built with no looper argument while the activity is constructed on the main thread, so tick
     * and other posted work run on the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * Two workers, so source preparation and subtitle fetching run at the same time; onDestroy
     * interrupts both with shutdownNow.
     */
    final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * File names already added as player slaves, so the repeated attachSubtitles calls add each
     * file once; load clears it.
     */
    final Set<String> loadedSubs = new HashSet<>();
    static void open(Context context, String id){context.startActivity(new Intent(context,PlayerActivity.class).putExtra("key",id));}
    /**
     * nativeState holds the text derived from the last player event, and tick shows it at the
     * start of the status line.
     */
    String key, nativeState = "准备播放"; boolean locked, dragging; boolean dead;
    JSONObject job; LibVLC lib; MediaPlayer player; RangeCache cache; StreamProxy proxy;

    VLCVideoLayout video; LinearLayout top, bottom; TextView title,status,clock; SeekBar seek;
    ProgressBar cachedBar; Button playButton; View unlock;
    /**
     * errorShown limits each load to one error dialog, and restored makes the resume seek happen
     * only on the first Playing event. resumeForeground marks a play that waits for onResume.
     */
    int loadGeneration; boolean errorShown; boolean restored; boolean ended; boolean foreground; boolean resumeForeground;
    /**
     * Volatile so another thread can read playback progress without synchronizing with the UI
     * thread.
     */
    public volatile boolean testPlaying, testEnded; public volatile long testMaximumTime;
    /**
     * Rounds to the nearest pixel, e.g. 12 dp at density 2.75 gives 33.5, which truncates to 33.
     */
    int dp(int value){return (int)(value*getResources().getDisplayMetrics().density+.5f);}
    TextView label(String text,int size){TextView view=new TextView(this);view.setText(text);view.setTextSize(size);view.setTextColor(0xffeef5f8);view.setPadding(dp(8),dp(4),dp(8),dp(4));return view;}
    Button button(String text,Runnable action){Button b=new Button(this);b.setText(text);b.setTextSize(13);b.setAllCaps(false);b.setTextColor(0xff8be8d2);b.setMinWidth(0);b.setMinimumWidth(0);b.setPadding(dp(8),0,dp(8),0);b.setBackground(Ui.pill(0xff1b293a,dp(12)));b.setOnClickListener(view->action.run());return b;}

    /**
     * Any failure, including a null job from Store.get, shows a dialog whose button finishes the
     * activity. CacheEngine.playing(key,true) is paired with the false call in onDestroy.
     */
    @Override public void onCreate(Bundle state){
        super.onCreate(state);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK);getWindow().setNavigationBarColor(Color.BLACK);
        key=getIntent().getStringExtra("key");
        try{job=Store.get(this,key);if(job==null)throw new IOException("找不到这项缓存");CacheEngine.playing(key,true);
            resumeAt=getSharedPreferences("watch",MODE_PRIVATE).getLong(key+".time",0);build();load();
        }catch(Exception e){new AlertDialog.Builder(this).setMessage(e.getMessage()).setPositiveButton("返回",(a,b)->finish()).show();}
    }

    private void build(){
        FrameLayout root=new FrameLayout(this);root.setBackgroundColor(0xff05080d);
        video=new VLCVideoLayout(this);root.addView(video,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        top=new LinearLayout(this);top.setOrientation(LinearLayout.VERTICAL);top.setPadding(dp(12),dp(12),dp(12),dp(8));top.setBackgroundColor(0xd908101c);
        LinearLayout row=new LinearLayout(this);row.addView(button("‹ 返回",()->finish()));
        title=label(job.optString("name"),17);title.setMaxLines(2);title.setTypeface(null,Typeface.BOLD);row.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));top.addView(row);
        status=label("正在连接本机缓存…",12);status.setTextColor(0xff9eb3c9);top.addView(status);
        root.addView(top,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP));
        bottom=new LinearLayout(this);bottom.setOrientation(LinearLayout.VERTICAL);bottom.setPadding(dp(14),dp(10),dp(14),dp(14));bottom.setBackgroundColor(0xe609111e);
        clock=label("00:00 / --:--",12);bottom.addView(clock);
        // The range 0..10000 maps to time as length*progress/10000, e.g. a 600000 ms video at
        // progress 2500 gives 150000 ms.
        seek=new SeekBar(this);seek.setMax(10000);seek.setProgressTintList(ColorStateList.valueOf(0xff8be8d2));bottom.addView(seek,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(34)));
        // While dragging, the clock only previews the target, and dragging stops tick from
        // overwriting the bar. The real seek happens once, on release, and only if the player
        // reports the stream as seekable.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar bar,int value,boolean user){if(user&&player!=null)clock.setText(time(player.getLength()*value/10000)+" / "+time(player.getLength()));}public void onStartTrackingTouch(SeekBar bar){dragging=true;}public void onStopTrackingTouch(SeekBar bar){dragging=false;if(player!=null&&player.isSeekable()){long target=player.getLength()*bar.getProgress()/10000;player.setTime(target);nativeState="读取所选位置…";}}});
        // After EndReached, pressing play rewinds to 0 first, because playing from the end would
        // stop again at once. The full-screen button just switches between sensor portrait and
        // sensor landscape.
        LinearLayout controls=new LinearLayout(this);add(controls,button("−10 秒",()->jump(-10000)));playButton=button("播放",()->{if(player!=null){if(player.isPlaying())player.pause();else{if(ended){ended=false;player.setTime(0);}player.play();}}});add(controls,playButton);add(controls,button("+10 秒",()->jump(10000)));add(controls,button("全屏",()->setRequestedOrientation(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)));bottom.addView(controls);
        LinearLayout tracks=new LinearLayout(this);add(tracks,button("音轨",()->tracks(false)));add(tracks,button("字幕",()->tracks(true)));add(tracks,button("倍速",this::speed));add(tracks,button("更多",this::more));bottom.addView(tracks);
        cachedBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);cachedBar.setMax(1000);cachedBar.setProgressTintList(ColorStateList.valueOf(0xff8be8d2));bottom.addView(cachedBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(5)));
        root.addView(bottom,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));
        // Starts hidden; setLocked shows it as the only control while touches are locked.
        unlock=button("解锁",()->setLocked(false));FrameLayout.LayoutParams unlockParams=new FrameLayout.LayoutParams(dp(80),dp(44),Gravity.RIGHT|Gravity.CENTER_VERTICAL);unlockParams.rightMargin=dp(16);root.addView(unlock,unlockParams);unlock.setVisibility(View.GONE);
        // A tap on the video shows or hides both bars together, and does nothing while locked.
        video.setOnClickListener(view->{if(!locked){boolean show=top.getVisibility()!=View.VISIBLE;top.setVisibility(show?View.VISIBLE:View.GONE);bottom.setVisibility(show?View.VISIBLE:View.GONE);}});
        setContentView(root);immersive();
    }
    private void add(LinearLayout row,View view){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(44),1);params.setMargins(dp(3),dp(4),dp(3),dp(4));row.addView(view,params);}

    private void load(){
        // Increments the generation before any work starts, so a retry makes older in-flight
        // results stale. Per-load flags and the loaded-subtitle set are also reset.
        final int generation=++loadGeneration;nativeState="准备播放";status.setText("正在准备视频和字幕…");errorShown=false;loadedSubs.clear();restored=false;ended=false;
        io.submit(()-> {
            StreamProxy p=null;
            try{File complete=Store.video(this,job);String media;
                // A finished file plays directly by file URI. Otherwise the range cache is
                // prepared behind a StreamProxy, whose url() becomes the media, unless a ".part"
                // file exists, in which case this throws with a message for the user.
                if(complete.isFile())media=Uri.fromFile(complete).toString();else{cache=CacheEngine.get(this,job);if(new File(complete+".part").exists())throw new IOException("旧版未知大小任务正在完整续传，完成后可播放；新任务支持边下边播");cache.prepare();p=new StreamProxy(cache,job.getString("ext"));media=p.url();}
                // Back on the UI thread, the proxy is kept only if the activity is alive and no
                // newer load has started; otherwise it is closed so it is not left open.
                final StreamProxy readyProxy=p;runOnUiThread(()->{if(!dead&&generation==loadGeneration){proxy=readyProxy;startDecoder(media);}else if(readyProxy!=null)readyProxy.close();});
            }catch(Exception e){if(p!=null)p.close();runOnUiThread(()->{if(generation==loadGeneration)failed(e.getMessage());});}});
        // Subtitle fetching runs beside source preparation, and ()->dead lets it stop once the
        // activity dies. Errors are ignored because attachSubtitles scans the folder again on
        // every tick.
        io.submit(()->{try{CacheEngine.subtitles(getApplicationContext(),job,()->dead);}catch(Exception ignored){}});
    }

    /**
     * The software-decoding preference both forces the android_display video output here and
     * disables hardware decoding on the Media item below.
     */
    private void startDecoder(String media){try{ArrayList<String>opts=new ArrayList<>();opts.add("--no-video-title-show");opts.add("--audio-time-stretch");opts.add("--network-caching=800");opts.add("--file-caching=300");boolean software=getSharedPreferences("settings",MODE_PRIVATE).getBoolean("playerSoftware",false);if(software)opts.add("--vout=android_display,none");lib=new LibVLC(this,opts);player=new MediaPlayer(lib);player.attachViews(video,null,true,false);
        // On the first Playing event the saved time is restored if the length is unknown or the
        // time is more than 3 s before the end. For example, with a 600000 ms length, 598000 is
        // skipped. An error prefers the proxy's own message, and EndReached clears the saved time
        // so the next open starts from 0.
        player.setEventListener(event->{if(dead)return;if(event.type==MediaPlayer.Event.Playing){testPlaying=true;nativeState="正在播放";if(!restored){restored=true;if(resumeAt>0&&(player.getLength()<=0||resumeAt<player.getLength()-3000))player.setTime(resumeAt);}attachSubtitles();}else if(event.type==MediaPlayer.Event.Paused)nativeState="已暂停";else if(event.type==MediaPlayer.Event.Buffering)nativeState=event.getBuffering()<100?"缓冲 "+(int)event.getBuffering()+"%":"正在播放";else if(event.type==MediaPlayer.Event.TimeChanged)testMaximumTime=Math.max(testMaximumTime,event.getTimeChanged());else if(event.type==MediaPlayer.Event.EncounteredError){failed((proxy!=null&&!proxy.error.isEmpty())?proxy.error:"播放中断。可重试；若解码失败，可切换软件解码。");}else if(event.type==MediaPlayer.Event.EndReached){ended=true;testEnded=true;nativeState="播放结束";getSharedPreferences("watch",MODE_PRIVATE).edit().putLong(key+".time",0).apply();}});
        // The local Media reference is released once the player holds it. If the activity is in
        // the background, play waits for onResume. UnsatisfiedLinkError is caught as well, so a
        // failed native library load still reaches the error dialog.
        Media item=new Media(lib,Uri.parse(media));item.setHWDecoderEnabled(!software,false);item.addOption(":http-reconnect");player.setMedia(item);item.release();if(foreground)player.play();else resumeForeground=true;handler.removeCallbacks(tick);handler.post(tick);}catch(Exception|UnsatisfiedLinkError e){failed("播放器启动失败："+e.getMessage());}}

    /**
     * Sorts names by a "0" or "1" prefix, so files tagged .chi., .zho. or .zh*. come first. For
     * example, "0a.chi.srt" sorts before "1a.en.srt". Only the first file ever added is
     * auto-selected, and only if the user has not picked a subtitle track.
     */
    private void attachSubtitles(){if(player==null)return;try{File folder=Store.folder(this,job);File[] files=folder.listFiles((dir,name)->name.endsWith(".srt")||name.endsWith(".ass"));if(files==null)return;Arrays.sort(files,Comparator.comparing(f->(f.getName().matches(".*\\.(chi|zho|zh[^.]*)\\..*")?"0":"1")+f.getName()));for(File file:files)if(loadedSubs.add(file.getName()))player.addSlave(0,Uri.fromFile(file),!userSub&&loadedSubs.size()==1);}catch(Exception ignored){}}
    /**
     * Clamps the target between 0 and 500 ms before the end. For example, from 5000 ms, −10 s
     * lands at 0.
     */
    private void jump(long delta){if(player!=null&&player.isSeekable())player.setTime(Math.max(0,Math.min(player.getLength()-500,player.getTime()+delta)));}
    /**
     * A track id of −1 is listed as turning subtitles off. Picking a subtitle sets userSub, so
     * external files attached later do not replace the choice.
     */
    private void tracks(boolean subtitles){if(player==null)return;MediaPlayer.TrackDescription[] list=subtitles?player.getSpuTracks():player.getAudioTracks();if(list==null||list.length==0){Toast.makeText(this,"暂无可用"+(subtitles?"字幕；正在尝试加载外挂字幕":"音轨"),Toast.LENGTH_SHORT).show();return;}String[] names=new String[list.length];int selected=-1;for(int i=0;i<list.length;i++){names[i]=list[i].id==-1?"关闭字幕":list[i].name;if(list[i].id==(subtitles?player.getSpuTrack():player.getAudioTrack()))selected=i;}new AlertDialog.Builder(this).setTitle(subtitles?"选择字幕":"选择音轨").setSingleChoiceItems(names,selected,(dialog,which)->{if(subtitles){userSub=true;player.setSpuTrack(list[which].id);}else player.setAudioTrack(list[which].id);dialog.dismiss();}).setNegativeButton("返回",null).show();}
    boolean userSub;
    /**
     * Item index i selects the rate at the same index in the float array, e.g. index 3 gives 1.5×.
     */
    private void speed(){String[]names={"0.75×","1.0×","1.25×","1.5×","2.0×"};new AlertDialog.Builder(this).setTitle("播放速度").setItems(names,(d,i)->{if(player!=null)player.setRate(new float[]{.75f,1,1.25f,1.5f,2}[i]);}).show();}
    /**
     * Subtitle delay is in microseconds, so 500_000 is the 0.5 s in the labels, and subtracting
     * shows subtitles earlier. The decoding toggle flips the saved preference and retries so the
     * new decoder setting takes effect.
     */
    private void more(){new AlertDialog.Builder(this).setTitle("播放设置").setItems(new String[]{"锁定触控","重试播放","切换软 / 硬解码","字幕提前 0.5 秒","字幕延后 0.5 秒","字幕延迟归零","切换画面比例"},(d,i)->{if(i==0)setLocked(true);if(i==1)retry();if(i==2){boolean value=!getSharedPreferences("settings",MODE_PRIVATE).getBoolean("playerSoftware",false);getSharedPreferences("settings",MODE_PRIVATE).edit().putBoolean("playerSoftware",value).apply();Toast.makeText(this,value?"使用软件解码":"优先硬件解码",Toast.LENGTH_SHORT).show();retry();}if(player!=null){if(i==3)player.setSpuDelay(player.getSpuDelay()-500_000);if(i==4)player.setSpuDelay(player.getSpuDelay()+500_000);if(i==5)player.setSpuDelay(0);if(i==6)player.setVideoScale(player.getVideoScale()==MediaPlayer.ScaleType.SURFACE_BEST_FIT?MediaPlayer.ScaleType.SURFACE_FIT_SCREEN:MediaPlayer.ScaleType.SURFACE_BEST_FIT);}}).show();}
    /**
     * Locking hides both bars and shows only the unlock button; unlocking reverses all three.
     */
    private void setLocked(boolean value){locked=value;top.setVisibility(value?View.GONE:View.VISIBLE);bottom.setVisibility(value?View.GONE:View.VISIBLE);unlock.setVisibility(value?View.VISIBLE:View.GONE);}
    /**
     * Stops tick so the status line keeps the error message. The dialog offers retry, retry with
     * software decoding forced on, or leaving.
     */
    private void failed(String message){if(dead||errorShown)return;errorShown=true;nativeState="需要重试";status.setText(message);handler.removeCallbacks(tick);new AlertDialog.Builder(this).setTitle("暂时无法播放").setMessage(message+"\n已缓存内容会保留。").setPositiveButton("重试",(d,i)->retry()).setNeutralButton("软件解码",(d,i)->{getSharedPreferences("settings",MODE_PRIVATE).edit().putBoolean("playerSoftware",true).apply();retry();}).setNegativeButton("返回",(d,i)->finish()).show();}
    /**
     * Saving first and then rereading resumeAt makes the reload continue from the current
     * position. The old decoder is released before load starts a new one.
     */
    private void retry(){savePosition();resumeAt=getSharedPreferences("watch",MODE_PRIVATE).getLong(key+".time",0);releaseDecoder();load();}
    /**
     * Skipped after the end so the 0 written at EndReached stays. A time of 0 or less is not
     * stored.
     */
    private void savePosition(){if(player==null||ended)return;long value=player.getTime();if(value>0)getSharedPreferences("watch",MODE_PRIVATE).edit().putLong(key+".time",value).putLong(key+".length",player.getLength()).putLong(key+".watched",System.currentTimeMillis()).apply();}
    /**
     * The event listener is removed before stop and release, so no events arrive for a released
     * player. The LibVLC instance is released last, after the player built on it.
     */
    private void releaseDecoder(){handler.removeCallbacks(tick);if(proxy!=null){proxy.close();proxy=null;}if(player!=null){player.setEventListener(null);player.stop();player.detachViews();player.release();player=null;}if(lib!=null){lib.release();lib=null;}}
    private void immersive(){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}
    @Override public void onWindowFocusChanged(boolean value){super.onWindowFocusChanged(value);if(value)immersive();}
    /**
     * Records whether playback was running, so onResume restarts only a video that was playing.
     */
    @Override protected void onPause(){foreground=false;savePosition();resumeForeground=player!=null&&player.isPlaying();if(player!=null)player.pause();super.onPause();}
    @Override protected void onResume(){super.onResume();foreground=true;if(resumeForeground&&player!=null){resumeForeground=false;player.play();}}
    /**
     * Sets dead first, so pending posts and worker callbacks return early. shutdownNow then
     * interrupts the worker threads.
     */
    @Override protected void onDestroy(){dead=true;savePosition();if(key!=null)CacheEngine.playing(key,false);releaseDecoder();io.shutdownNow();super.onDestroy();}
    /**
     * While locked, back only unlocks instead of leaving.
     */
    @Override public void onBackPressed(){if(locked)setLocked(false);else super.onBackPressed();}
    /**
     * Runs every 700 ms. The cache bar counts in thousandths. For a finished file, done and total
     * are both its length, so the bar is full. If the lookup throws, both stay 0 and the bar shows
     * empty. The position is saved when more than 4000 ms have passed since the last save.
     */
    private final Runnable tick=new Runnable(){@Override public void run(){if(dead||player==null)return;long now=player.getTime(),length=player.getLength();testMaximumTime=Math.max(testMaximumTime,now);if(!dragging){seek.setProgress(length>0?(int)(Math.max(0,now)*10000/length):0);clock.setText(time(now)+" / "+time(length));}playButton.setText(player.isPlaying()?"暂停":"播放");attachSubtitles();long done=0,total=0;try{if(cache==null)done=total=Store.video(PlayerActivity.this,job).length();else{done=cache.cached();total=cache.total();}}catch(Exception ignored){}cachedBar.setProgress(total>0?(int)(done*1000/total):0);status.setText(nativeState+"  ·  本机缓存 "+Store.size(done)+(total>0?" / "+Store.size(total):""));if(System.currentTimeMillis()-lastSaved>4000){savePosition();lastSaved=System.currentTimeMillis();}handler.postDelayed(this,700);}};
    long lastSaved;long resumeAt;
    /**
     * For example, 3725000 ms becomes 3725 s and shows as 1:02:05, while 65000 ms shows as 01:05.
     * A negative value, such as an unknown length, shows as --:--.
     */
    static String time(long value){if(value<0)return "--:--";value/=1000;long h=value/3600,m=value/60%60,s=value%60;return h>0?String.format(Locale.ROOT,"%d:%02d:%02d",h,m,s):String.format(Locale.ROOT,"%02d:%02d",m,s);}
}
