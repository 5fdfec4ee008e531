package in.ralvarix.pos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

/**
 * The app's start: shows the POS site in a full-screen WebView, whose session cookie
 * NotifyService reuses, and starts NotifyService in the foreground.
 */
public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());   // the site's links stay in the app
        setContentView(web);
        // The site's session cookie lands in the shared CookieManager, where NotifyService picks
        // it up.
        web.loadUrl(NotifyService.SITE);
        // Android 13+: without this permission no alert shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        // From Android 8 on, NotifyService must call startForeground within a few seconds of this,
        // or the system stops it with an error.
        ContextCompat.startForegroundService(this, new Intent(this, NotifyService.class));
    }
}
