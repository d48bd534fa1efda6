/*
 * Keeps a snapshot of pending-send state in the "pml_sync" preferences and uses it to decide when
 * to post local notifications. save writes the snapshot. arm registers a Wi-Fi network callback
 * and two inexact repeating alarms that deliver to SyncReceiver, which calls back into onNetwork
 * or onReminder. onNetwork checks the stored server over the delivered network with healthy before
 * posting an arrival notice. Both handlers hand PmlPolicy their last firing time from preferences,
 * so it can hold back repeats. notify and alert post launch-the-app notifications on a default
 * channel and a high-importance channel.
 */
package br.com.brilanor.pml;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Estado compartilhado pelo watcher e alarmes de pendências PML. */
final class SyncWatch {
    private SyncWatch() {}
    static final String PREFS = "pml_sync";
    static final String CHANNEL = "pml_sync";
    static final String ACTION_NETWORK = "br.com.brilanor.pml.NETWORK";
    static final String ACTION_REMINDER = "br.com.brilanor.pml.REMINDER";

    /**
     * Lives per process and is set only after a complete arm, so a new process or a failed attempt
     * registers everything again.
     */
    private static boolean armed = false;
    static final String ALERT_CHANNEL = "pml_alerts";
    static final String ACTION_POLL = "br.com.brilanor.pml.POLL";

    /**
     * Uses the application context so every caller reads and writes one shared preferences file,
     * whatever context it passes.
     */
    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keys missing from the snapshot are written as defaults (0, "", alerts true), so each save
     * replaces the stored state instead of merging it. lastSync is stored as "appSync", and
     * lastOpen, lastArrival and lastRemind are left as they are.
     */
    static void save(Context c, JSONObject snap) {
        // Token vazio no snapshot remove o token guardado.
        String token = snap.optString("token", "");
        SharedPreferences.Editor e = prefs(c).edit()
            .putInt("pending", snap.optInt("pending", 0))
            .putLong("oldest", snap.optLong("oldest", 0))
            .putString("url", snap.optString("url", ""))
            .putString("serverId", snap.optString("serverId", ""))
            .putBoolean("alerts", snap.optBoolean("alerts", true))
            .putString("userId", snap.optString("userId", ""))
            .putLong("cursor", snap.optLong("cursor", 0))
            .putLong("appSync", snap.optLong("lastSync", 0))
            .putString("dueDay", snap.optString("dueDay", ""))
            .putInt("dueCount", snap.optInt("dueCount", 0))
            .putInt("mine", snap.optInt("mine", 0))
            .putInt("remindCount", snap.optInt("remindCount", 0))
            .putString("offDays", snap.optString("offDays", ""));
        if (token.isEmpty()) e.remove("token"); else e.putString("token", token);
        e.apply();
    }

    /** Registra o momento da última abertura do app. */
    static void touch(Context c) {
        prefs(c).edit().putLong("lastOpen", System.currentTimeMillis()).apply();
    }

    /**
     * Being synchronized with the armed check means concurrent callers register once. Any
     * exception leaves armed false, so the next call retries every step.
     */
    static synchronized void arm(Context c) {
        if (armed) return;
        Context app = c.getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
                // Request codes 41, 42 and 43 keep the network, reminder and poll PendingIntents
                // apart. On Android 12+ it must be mutable so the system can add EXTRA_NETWORK,
                // which onNetwork reads.
                PendingIntent intent = PendingIntent.getBroadcast(app, 41,
                    new Intent(app, SyncReceiver.class).setAction(ACTION_NETWORK),
                    PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                // Removes any callback already tied to this PendingIntent, such as one from an
                // earlier process, before registering again.
                try { cm.unregisterNetworkCallback(intent); } catch (Exception ignored) {}
                cm.registerNetworkCallback(req, intent);
            }
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // Lembrete: primeiro em 1 h, depois a cada 3 h.
            PendingIntent reminder = PendingIntent.getBroadcast(app, 42,
                new Intent(app, SyncReceiver.class).setAction(ACTION_REMINDER),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // An RTC alarm does not wake a sleeping device; it is delivered at the next wake, and
            // inexact timing lets the system batch it.
            am.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                10800000L, reminder);
            // Polling de novidades a cada 15 min.
            PendingIntent poll = PendingIntent.getBroadcast(app, 43,
                new Intent(app, SyncReceiver.class).setAction(ACTION_POLL),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, poll);
            armed = true;
        } catch (Exception ignored) {}
    }

    /**
     * Called from SyncReceiver's background thread, since it does network I/O and sleeps. It
     * returns quietly when alerts are off, nothing is pending, or the url or serverId is missing.
     */
    static void onNetwork(Context c, Intent intent) {
        SharedPreferences p = prefs(c);
        int pending = p.getInt("pending", 0);
        String url = p.getString("url", "");
        String serverId = p.getString("serverId", "");
        if (!p.getBoolean("alerts", true) || pending <= 0 || url.isEmpty() || serverId.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (!PmlPolicy.shouldNotifyArrival(pending, p.getLong("lastArrival", 0), now)) return;
        android.net.Network network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);
        if (network == null) return;
        boolean ok = false;
        // Makes up to three probes with a 2.5 s sleep after each failure, three sleeps in all when
        // every probe fails. An interrupt ends the method without notifying.
        for (int i = 0; i < 3 && !ok; i++) {
            ok = healthy(network, url, serverId);
            if (!ok) {
                try { Thread.sleep(2500); }
                catch (InterruptedException e) { return; }
            }
        }
        if (!ok) return;
        // lastArrival is stored only after a successful probe, so a failed check does not count
        // toward the throttle.
        p.edit().putLong("lastArrival", now).apply();
        // The fixed id 1001 makes a new arrival notice replace the last one.
        notify(c, 1001, "Você chegou na Brilanor",
            "PlasOne: " + PmlPolicy.arrivalText(pending) + ". Toque para abrir e enviar.");
    }

    static void onReminder(Context c) {
        SharedPreferences p = prefs(c);
        if (!p.getBoolean("alerts", true)) return;
        int pending = p.getInt("pending", 0);
        long oldest = p.getLong("oldest", 0);
        long now = System.currentTimeMillis();
        // PmlPolicy decides from the pending count, the oldest pending time and the last reminder
        // time. The reminder text reports the age as now minus oldest, and id 1002 replaces the
        // last reminder.
        if (!PmlPolicy.shouldRemind(pending, oldest, p.getLong("lastRemind", 0), now)) return;
        p.edit().putLong("lastRemind", now).apply();
        notify(c, 1002, "Pendências aguardando envio",
            "PlasOne: " + PmlPolicy.pendingText(pending) + " há "
                + PmlPolicy.ageLabel(now - oldest)
                + ". Abra o PlasOne no Wi-Fi da empresa ou compartilhe pelo WhatsApp.");
    }

    static boolean healthy(android.net.Network network, String base, String expected) {
        HttpURLConnection conn = null;
        try {
            URL url = PmlPolicy.privateUrl(base.replaceAll("/+$", "") + "/health");
            conn = (HttpURLConnection) network.openConnection(url);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // Redirects are not followed, so a 3xx fails the 200 check.
            conn.setInstanceFollowRedirects(false);
            if (conn.getResponseCode() != 200) return false;
            try (java.io.InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                // The size check runs before each write, so the body can pass 4096 by up to one
                // 1024-byte chunk. A cut-off body usually fails JSON parsing and returns false.
                while ((read = in.read(buffer)) != -1 && out.size() < 4096) {
                    out.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                // Requires both the expected service name and the stored serverId, so another
                // server on the same Wi-Fi does not count as arrival.
                return "PML".equals(json.optString("service"))
                    && expected.equals(json.optString("serverId"));
            }
        } catch (Exception ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Canal das novidades. IMPORTANCE_HIGH => heads-up (banner no topo). */
    static void ensureAlertChannel(Context c) {
        // Channels exist only on Android 8+. Re-creating an existing channel id leaves its
        // importance unchanged, so calling this on every alert is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getApplicationContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(ALERT_CHANNEL,
            "Novidades das pendências", NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(ch);
    }

    /** Novidade: notificação de prioridade alta com versão pública neutra. */
    static void alert(Context c, int id, String title, String text) {
        // Posts nothing when notifications are disabled or the package has no launch intent. The
        // request code equals id, so each alert id gets its own PendingIntent.
        Context app = c.getApplicationContext();
        NotificationManagerCompat nm = NotificationManagerCompat.from(app);
        if (!nm.areNotificationsEnabled()) return;
        ensureAlertChannel(c);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) return;
        PendingIntent pi = PendingIntent.getActivity(app, id, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // publicVersion = o que aparece na tela bloqueada.
        // O conteúdo real só aparece desbloqueado.
        Notification publicNotice = new NotificationCompat.Builder(app, ALERT_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle("PlasOne").setContentText("Você tem uma novidade")
            .build();
        Notification n = new NotificationCompat.Builder(app, ALERT_CHANNEL) // high => heads-up
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle(title).setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi).setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotice)
            .build();
        // A SecurityException from a missing notification permission is swallowed.
        try { nm.notify(id, n); } catch (SecurityException ignored) {}
    }

    /**
     * Like alert, but on the default-importance channel with no public version, which is created
     * on each call. Request code 0 makes every notify share one PendingIntent, refreshed by
     * FLAG_UPDATE_CURRENT.
     */
    static void notify(Context c, int id, String title, String text) {
        Context app = c.getApplicationContext();
        NotificationManagerCompat nm = NotificationManagerCompat.from(app);
        if (!nm.areNotificationsEnabled()) return; // sem permissão, calar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager sys = (NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (sys != null) sys.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Envio de pendências", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) return;
        PendingIntent pi = PendingIntent.getActivity(app, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle(title).setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi).setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
        try { nm.notify(id, n); } catch (SecurityException ignored) {}
    }
}
