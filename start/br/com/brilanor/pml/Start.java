/*
 * Replays a script of user and system events against MainActivity under Robolectric and prints
 * what each event produced. run reads the steps file, dispatches each line through step, lets the
 * app's work finish in settle, then has report print only what is new since the previous step. The
 * new output covers evaluated page scripts, the latest toast, changed notifications and newly set
 * alarms. The fields scripts, toasts, notices and alarms carry that "already printed" state across
 * steps. wifi keeps the joined network so a later arrival broadcast can name it.
 */
package br.com.brilanor.pml;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import br.com.brilanor.pml.stubs.CompanyNetwork;
import br.com.brilanor.pml.stubs.DeviceKeyStore;
import br.com.brilanor.pml.stubs.Microphone;
import br.com.brilanor.pml.stubs.ScreenCapture;
import br.com.brilanor.pml.stubs.SharingApp;
import br.com.brilanor.pml.stubs.WebViewHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric and drives it with the steps of a file (-Dsteps=FILE),
 * one a line, printing after each what came back. The steps:
 *   files DIR                       the user's files, shared by another app
 *   launch [history] SHARE          starts the app with an intent (history: relaunched from recents)
 *   new-intent SHARE                hands a running app a new intent
 *     SHARE is: text TEXT | files NAME... | process-text TEXT | link URI
 *   back | screen-capture | recreate
 *   call METHOD JSON                the page calls PmlNative.METHOD with these options
 *   wifi SSID | offline             the device's network
 *   mic FILE                        the audio the microphone hears
 *   wait SECONDS                    lets the device's clock run on
 *   broadcast boot | reminder | poll | arrival
 * "$PML_SERVER" in a step stands for the company server's base URL (the pml.server property).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private Network wifi;
    /**
     * How many evaluated scripts and toasts were already printed; report moves them forward so
     * each is printed once.
     */
    private int scripts, toasts;
    /**
     * Last "title | text" printed per notification id, so a notification is printed again only
     * when its text changes.
     */
    private final Map<Integer, String> notices = new HashMap<>();
    /**
     * Alarm actions already printed; a later alarm with the same action is not printed again, even
     * at a new time.
     */
    private final List<String> alarms = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Installed before any step, so the first launch finds a key store provider and a WebView
        // package.
        DeviceKeyStore.install();
        WebViewHost.install();
        // Without -Dpml.server the placeholder is simply removed from each step.
        String server = System.getProperty("pml.server", "");
        // Without -Dsteps, new File(null) throws NullPointerException before any step runs.
        for (String line : Files.readAllLines(new File(System.getProperty("steps")).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank and # lines are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // Substitution happens before splitting into the command word and the rest, e.g.
                // "call open {...}" gives ["call", "open {...}"].
                step(line.replace("$PML_SERVER", server).split(" ", 2));
                settle();
            } catch (Exception e) {
                System.out.println("  failed: " + e);
            }
            report();
        }
    }

    private void step(String[] words) throws Exception {
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "files": SharingApp.install(new File(rest)); break;
            case "launch":
                // The previous activity goes through pause, stop and destroy before the new one is
                // built.
                if (activity != null) activity.pause().stop().destroy();
                boolean history = rest.startsWith("history ");
                // "history " is 8 characters, so "launch history text hi" passes the share "text
                // hi" on.
                Intent intent = intent(history ? rest.substring(8) : rest);
                if (history) intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
                break;
            // This and the other activity steps need an earlier launch; otherwise activity is null
            // and the step prints as failed.
            case "new-intent": activity.newIntent(intent(rest)); break;
            case "back": activity.get().getOnBackPressedDispatcher().onBackPressed(); break;
            case "screen-capture": ScreenCapture.notice(activity.get()); break;
            case "recreate": activity.recreate(); break;
            case "call": {
                String[] call = rest.split(" ", 2);
                // Options default to {} when no JSON follows the method name; malformed JSON
                // throws JSONException.
                JSONObject options = new JSONObject(call.length > 1 ? call[1] : "{}");
                // The returned reply is not used here; report prints it from the evaluated
                // scripts.
                WebViewHost.call(activity.get(), "PmlNative", call[0], options);
                break;
            }
            case "wifi": wifi = CompanyNetwork.wifi(app, rest); break;
            // Clearing wifi makes a later "broadcast arrival" fail with "not on Wi-Fi".
            case "offline": CompanyNetwork.none(app); wifi = null; break;
            case "mic": Microphone.audio = new File(rest); break;
            // Advances the main looper's clock by that many seconds and runs the tasks that fall
            // due within it.
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest))); break;
            case "broadcast": broadcast(rest); break;
            default: throw new IllegalArgumentException("unknown step " + words[0]);
        }
    }

    private static Intent intent(String share) {
        String[] words = share.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "text":
                return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest);
            case "process-text":
                return new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                        .putExtra(Intent.EXTRA_PROCESS_TEXT, rest);
            case "link": return new Intent(Intent.ACTION_VIEW, Uri.parse(rest));
            case "files": {
                ArrayList<Uri> uris = new ArrayList<>();
                // Names are split on single spaces, so a file name cannot contain a space.
                for (String name : rest.split(" ")) uris.add(SharingApp.uri(name));
                // One name gives ACTION_SEND with a single stream; two or more give
                // ACTION_SEND_MULTIPLE with the list.
                if (uris.size() == 1)
                    return new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uris.get(0));
                return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            default: throw new IllegalArgumentException("unknown share " + words[0]);
        }
    }

    /** Delivers a broadcast as the system does: boot to the manifest's receiver, the rest through
     *  the PendingIntents that SyncWatch.arm handed to the alarms and the network callback. */
    private void broadcast(String what) throws Exception {
        switch (what) {
            // Goes through the app's normal broadcast path and is delivered when settle idles the
            // main looper.
            case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); return;
            case "reminder": alarm(SyncWatch.ACTION_REMINDER).send(); return;
            case "poll": alarm(SyncWatch.ACTION_POLL).send(); return;
            case "arrival": {
                if (wifi == null) throw new IllegalStateException("not on Wi-Fi");
                // Only the first registered callback is sent, with the remembered Wi-Fi Network as
                // EXTRA_NETWORK.
                for (PendingIntent callback : shadowOf(app.getSystemService(ConnectivityManager.class))
                        .getNetworkCallbackPendingIntents()) {
                    callback.send(app, 0, new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK, wifi));
                    return;
                }
                throw new IllegalStateException("no network callback registered");
            }
            default: throw new IllegalArgumentException("unknown broadcast " + what);
        }
    }

    /**
     * Returns the first scheduled alarm whose saved intent has this action; the caller's send()
     * fires it as the alarm would.
     */
    private PendingIntent alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class))
                .getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm.operation;
        throw new IllegalStateException("no alarm set for " + action);
    }

    /** Waits for the app's worker threads and the plugins' thread, running the main looper. */
    static void settle() throws InterruptedException {
        // Polls every 20 ms for at most 30 s: run the main looper, then stop once no live thread's
        // name starts with "PML-". A PML- thread that never ends holds every step for the full 30
        // s.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                busy |= t.isAlive() && t.getName().startsWith("PML-");
            if (!busy) break;
        }
        // Runs whatever the worker threads posted just before they ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report() {
        List<String> evaluated = WebViewHost.Page.evaluated;
        for (; scripts < evaluated.size(); scripts++) {
            // Plugin replies are printed as their JSON; other scripts are printed whole.
            String script = evaluated.get(scripts), reply = WebViewHost.reply(script);
            System.out.println(reply != null ? "  reply: " + reply : "  page: " + script);
        }
        // If several toasts appeared in one step, only the latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = shown.getNotification();
            // A missing title or text shows as "null", since string concatenation turns a null
            // CharSequence into "null".
            String text = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // put returns the previous text, which is null for a new id, so new and changed
            // notifications print.
            if (!text.equals(notices.put(shown.getId(), text)))
                System.out.println("  notification " + shown.getId() + ": " + text);
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class))
                .getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if (alarms.contains(action)) continue;
            alarms.add(action);
            // Minutes are rounded from the gap between trigger time and now (899000 ms gives 15).
            // The interval is floor-divided (5400000 gives 90), and a one-shot alarm's 0 gives
            // "every 0 min".
            System.out.println("  alarm: " + action + " in "
                    + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 60000.0) + " min, every "
                    + alarm.interval / 60000 + " min");
        }
    }
}
