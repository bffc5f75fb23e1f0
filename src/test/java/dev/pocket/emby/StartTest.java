package dev.pocket.emby;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {
    @Test public void launchShowsLoginWithoutTokenAndDownloadsFromTheNotification() {
        assertTrue(app instanceof PocketApp);
        assertEquals("dev.pocket.emby", app.getPackageName());
        MainActivity main = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals("login", main.page);
        view(main, "连接服务器");
        MainActivity downloads = open(new Intent(app, MainActivity.class).putExtra("downloads", true));
        assertEquals("downloads", downloads.page);
        view(downloads, "把下一集装进口袋");
    }
}
