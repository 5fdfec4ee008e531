package in.ralvarix.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.PosServer;

/**
 * Plays the phone under Robolectric so that a person can start the app and watch it work; not a
 * test (surefire's default includes skip it). Run: mvn -B test -Dtest=Launcher -Dorders=FILE -Dseconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test public void run() throws Exception {
        HttpServer pos = PosServer.start(URI.create(NotifyService.SITE).getPort(),
                Paths.get(System.getProperty("orders", "orders.txt")));
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stands in for the site's login: under Robolectric the WebView loads no page.
        CookieManager.getInstance().setCookie(NotifyService.SITE, "sid=launcher");
        // Robolectric starts no service itself; this runs the one MainActivity asked for, with its
        // intent.
        ServiceController<NotifyService> svc = Robolectric
                .buildService(NotifyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification has no equals of its own, so this matches by identity: a notification
        // posted again prints again.
        Set<Notification> shown = new HashSet<>();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {   // the notification shade
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (shown.add(n)) System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            Thread.sleep(200);
        }
        svc.destroy();
        pos.stop(0);
    }
}
