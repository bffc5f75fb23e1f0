/*
 * Sets up process-wide network state at startup: the user agent that Transfer sends, a default
 * cookie store, and certificates approved earlier and kept in the "certificates" preferences.
 */
package dev.pocket.emby;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.WebSettings;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Map;

public final class PocketApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // If the system WebView user agent cannot be read, Transfer keeps its existing value.
        try { Transfer.userAgent = WebSettings.getDefaultUserAgent(this) + " PocketCache/0.1"; }
        catch (Exception ignored) { }
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookies);
        SharedPreferences approved =
                getSharedPreferences("certificates", MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : approved.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                // Malformed stored entries are skipped so one bad approval cannot stop startup.
                try { Transfer.trustCertificate(entry.getKey(), (String) entry.getValue()); }
                catch (IllegalArgumentException ignored) { }
            }
        }
    }
}
