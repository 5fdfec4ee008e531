/*
 * Runs as a foreground service whose worker thread repeatedly fetches a JSON snapshot of kitchen
 * tickets and ready orders, authenticated with the WebView's session cookie, and turns differences
 * between consecutive snapshots into high-priority notifications. onCreate creates both channels
 * and posts the ongoing notification first; onStartCommand starts the worker thread; onDestroy
 * clears the flag and interrupts the worker. The previous snapshot lives only in the worker's
 * locals, so the first successful poll after a start records a baseline without alerting. Each
 * order id maps to two notification slots: an even one for ticket alerts and an odd one for ready
 * alerts.
 */
package in.ralvarix.pos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent order watcher + alerter.
 *
 * - Keeps running in foreground via a "running" notification.
 * - Polls the server every ~5s for the KOT list and the "ready orders",
 *   using the app's session cookie.
 * - Fires a high-priority notification with default sound/vibration when:
 *      • a new order needs preparing        (new order id in the KOT list)
 *      • items are added to an order         (its KOT serial increases)
 *      • an order becomes ready / to-serve   (order id appears in "ready")
 */
public class NotifyService extends Service {

    /**
     * The site string serves both as the cookie lookup key and as the base of the poll URL, so the
     * session cookie must belong to this same origin.
     */
    static final String SITE = System.getProperty("pos.site", "https://pos.example");
    static final String NOTIFY_URL = SITE + "/m/notify";
    static final String CH_ORD = "ralvarix_orders";
    static final String CH_RUN = "ralvarix_running";

    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while the worker
     * thread reads it in its loop condition.
     */
    private volatile boolean running = false;
    private Thread worker;

    @Override public void onCreate() {
        super.onCreate();
        createChannels();
        // Android 14+: declare the foreground service type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, runningNotif(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, runningNotif());
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag check keeps repeated start commands from spawning extra polling threads while
        // one is already running.
        if (!running) {
            running = true;
            worker = new Thread(this::loop);
            worker.start();
        }
        return START_STICKY;   // restart if killed
    }

    private void loop() {
        // Null means no baseline yet, so both diff steps are skipped until one response with
        // ok=true has been recorded.
        java.util.Map<Integer, Integer> lastKot = null;
        java.util.Set<Integer> lastReady = null;
        while (running) {
            HttpURLConnection c = null;
            try {
                String cookies = CookieManager.getInstance().getCookie(SITE);
                // Without a cookie no request is made, the baselines stay as they are, and the
                // loop simply sleeps and retries.
                if (cookies != null && !cookies.isEmpty()) {
                    c = (HttpURLConnection) new URL(NOTIFY_URL).openConnection();
                    c.setRequestProperty("Cookie", cookies);   // session auth
                    c.setRequestProperty("Cache-Control", "no-store");
                    c.setConnectTimeout(6000); c.setReadTimeout(6000);
                    // Non-200 responses are ignored without changing any state.
                    if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        StringBuilder sb = new StringBuilder(); String line;
                        while ((line = r.readLine()) != null) sb.append(line);
                        r.close();
                        JSONObject o = new JSONObject(sb.toString());
                        if (o.optBoolean("ok", false)) {
                            JSONArray kot = o.optJSONArray("kot");
                            JSONArray ready = o.optJSONArray("ready");

                            // KOT serial diff → new order / items added.
                            // First run records the map but stays silent.
                            if (lastKot != null) checkKot(kot, lastKot);

                            if (lastReady != null) alertReady(ready, lastReady);

                            // The baseline is replaced only after diffing; e.g. previous {7→2} and
                            // a new list holding id 7 with sig 3 plus id 9 yields "Items added"
                            // for 7 and "New order" for 9, then the baseline becomes the new map.
                            lastKot = kotMap(kot);
                            lastReady = ids(ready);
                        }
                    }
                }
            } catch (Exception ignored) {
                // offline/logged-out — keep trying quietly
            } finally {
                if (c != null) c.disconnect();   // also after a timeout, I/O error or bad JSON
            }
            // The sleep follows every pass, failed or not, so errors retry at the same pace; an
            // interrupt here ends the loop.
            try { Thread.sleep(5000); } catch (InterruptedException e) { break; }
        }
    }

    /**
     * Orders missing from the previous map count as new; a sig equal to or below the previous
     * value stays silent, and an entry without an id reads as 0.
     */
    private void checkKot(JSONArray kot, java.util.Map<Integer, Integer> last) {
        if (kot == null) return;
        for (int k = 0; k < kot.length(); k++) {
            JSONObject ko = kot.optJSONObject(k); if (ko == null) continue;
            int id = ko.optInt("id"), sig = ko.optInt("sig"); String no = ko.optString("no", "");
            Integer prev = last.get(id);
            if (prev == null) {
                // New-order and items-added alerts share the even slot, so a later alert for the
                // same order replaces the earlier one.
                notifyOrder(id * 2, "🔔 New order " + no, "A new order needs preparing");
            } else if (sig > prev) {
                // serial rose on same order → a new KOT round (items added)
                notifyOrder(id * 2, "➕ Items added · " + no, "New items added — need preparing");
            }
        }
    }

    private void alertReady(JSONArray ready, java.util.Set<Integer> lastReady) {
        if (ready == null) return;
        for (int k = 0; k < ready.length(); k++) {
            JSONObject ro = ready.optJSONObject(k); if (ro == null) continue;
            int id = ro.optInt("id");
            // Only ids absent from the previous ready set alert, so an order that stays ready
            // across polls notifies once.
            if (!lastReady.contains(id))
                notifyOrder(id * 2 + 1, "✅ Order " + ro.optString("no", "") + " ready",
                        "Ready to serve / collect");
        }
    }

    /**
     * When an id appears twice, the later entry's sig overwrites the earlier one.
     */
    private java.util.Map<Integer, Integer> kotMap(JSONArray kot) {
        java.util.Map<Integer, Integer> m = new java.util.HashMap<>();
        if (kot != null) for (int k = 0; k < kot.length(); k++) {
            JSONObject ko = kot.optJSONObject(k); if (ko != null) m.put(ko.optInt("id"), ko.optInt("sig"));
        }
        return m;
    }
    private java.util.Set<Integer> ids(JSONArray arr) {
        java.util.Set<Integer> s = new java.util.HashSet<>();
        if (arr != null) for (int k = 0; k < arr.length(); k++) {
            JSONObject o = arr.optJSONObject(k); if (o != null) s.add(o.optInt("id"));
        }
        return s;
    }

    /**
     * The id doubles as the notification id and the PendingIntent request code, keeping each
     * order's tap intent separate.
     */
    private void notifyOrder(int id, String title, String body) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ORD)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)   // heads-up popup + sound
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(openAppIntent(id));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(id, b.build());
    }

    private Notification runningNotif() {
        return new NotificationCompat.Builder(this, CH_RUN)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Counter POS")
            .setContentText("Listening for new orders")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(openAppIntent(0))
            .build();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking another;
     * UPDATE_CURRENT refreshes an existing PendingIntent with the same request code.
     */
    private PendingIntent openAppIntent(int req) {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, req, i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createChannels() {
        // Notification channels exist only from Android 8.0; on older versions the builders'
        // priority settings apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel run = new NotificationChannel(CH_RUN, "Running",
                NotificationManager.IMPORTANCE_MIN);
            run.setShowBadge(false);
            nm.createNotificationChannel(run);
            NotificationChannel ord = new NotificationChannel(CH_ORD, "Orders & Kitchen",
                NotificationManager.IMPORTANCE_HIGH);
            ord.enableVibration(true);
            nm.createNotificationChannel(ord);
        }
    }

    @Override public void onDestroy() {
        running = false;
        // Interrupting wakes the worker from its five-second sleep so it exits promptly instead of
        // after one more pass.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
