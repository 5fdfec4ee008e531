package in.ralvarix.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.PosServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The port comes from SITE itself, so the stub always listens where the service polls.
     */
    private static final int PORT = URI.create(NotifyService.SITE).getPort();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer pos;

    /**
     * Freeing the port after each test lets the next test bind the same PORT again.
     */
    @After public void stopServer() {
        if (pos != null) pos.stop(0);
    }

    @Test public void launcherOpensSiteAsksToNotifyAndStartsService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("in.ralvarix.pos");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Counter POS", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());

        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(NotifyService.SITE, shadowOf(web).getLastLoadedUrl());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        ComponentName started = shadowOf(a).getNextStartedService().getComponent();
        assertEquals(NotifyService.class.getName(), started.getClassName());
        // The service type is read from the installed package info, not from the running service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                app.getPackageManager().getServiceInfo(started, 0).getForegroundServiceType());
    }

    @Test public void runsInForegroundWithBothChannels() {
        NotifyService s = Robolectric.buildService(NotifyService.class).create().get();
        NotificationManager nm = s.getSystemService(NotificationManager.class);
        assertEquals("Running", nm.getNotificationChannel(NotifyService.CH_RUN).getName());
        assertEquals("Orders & Kitchen", nm.getNotificationChannel(NotifyService.CH_ORD).getName());
        // The ongoing notification must be posted with id 1 as the foreground notification.
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(NotifyService.CH_RUN, n.getChannelId());
        assertEquals("Counter POS", title(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertOpensApp(n);
    }

    @Test public void alertsChangesOnceAnswersAreGoodAgainUntilStopped() throws Exception {
        CookieManager.getInstance().setCookie(NotifyService.SITE, "sid=1");   // the WebView's login
        Path orders = orders("7 A7 1", "8 A8 1", "9 A9 1");
        pos = PosServer.start(PORT, orders);
        ServiceController<NotifyService> svc = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
        ShadowNotificationManager nm = shadowOf(svc.get().getSystemService(NotificationManager.class));
        Thread.sleep(2500);   // the first answer is only recorded
        // The one notification here is the running one, so the first recorded answer raised no
        // alert.
        assertEquals(1, nm.size());

        // With the file gone the stub answers 500; those answers must leave the recorded state
        // alone, so the next good answer is still compared with the first.
        Files.delete(orders);   // the next answers fail with 500, and change nothing
        Thread.sleep(5000);
        // Against the first answer, A7's sig goes from 1 to 2, A8 turns ready, A9 is unchanged and
        // A10 is new: three alerts expected.
        orders("7 A7 2", "8 A8 1 ready", "9 A9 1", "10 A10 1");
        // Waits up to 80 × 100 ms = 8 s for the running notification plus the three alerts.
        for (int i = 0; i < 80 && nm.size() < 4; i++) Thread.sleep(100);
        assertAlert(nm.getNotification(14), "➕ Items added · A7");
        assertAlert(nm.getNotification(17), "✅ Order A8 ready");
        assertAlert(nm.getNotification(20), "🔔 New order A10");
        assertEquals(4, nm.size());

        // Once destroyed, no poll may run, so the new order A11 adds nothing and the count falls
        // to the three alerts.
        svc.destroy();   // takes the running notification away too
        orders("11 A11 1");
        Thread.sleep(6000);
        assertEquals(3, nm.size());
    }

    /**
     * No cookie is set here, so the service must not connect at all.
     */
    @Test public void loggedOutSendsNothing() throws Exception {
        ServiceController<NotifyService> svc;
        try (ServerSocket site = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress())) {
            site.setSoTimeout(6000);   // more than one poll
            svc = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
            // A timeout on accept shows no request reached the port within 6 s.
            assertThrows(SocketTimeoutException.class, site::accept);
        }
        svc.destroy();
    }

    /**
     * Every call writes the same orders.txt, so later calls replace the file the server was
     * started with.
     */
    private Path orders(String... lines) throws Exception {
        return Files.write(tmp.getRoot().toPath().resolve("orders.txt"), Arrays.asList(lines));
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static void assertAlert(Notification n, String title) {
        assertEquals(title, title(n));
        assertEquals(NotifyService.CH_ORD, n.getChannelId());
        assertOpensApp(n);
    }

    /**
     * The tap must bring MainActivity back to the front, not stack a new copy over it.
     */
    private static void assertOpensApp(Notification n) {
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        int front = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking keeps only the two flags, so other flags on the intent do not fail the check.
        assertEquals(front, i.getFlags() & front);
    }
}
