/*
 * Drives SyncReceiver with real broadcasts against the server whose URL is in the pml.server
 * property. Boot scheduling, the pending-items reminder, the arrival notice on the company Wi-Fi,
 * polling for assigned items and replies, and the loss of a rejected token are each checked.
 * Outcomes are read from the shadowed alarm, connectivity and notification managers and from the
 * SyncWatch preferences.
 */
package br.com.brilanor.pml;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import br.com.brilanor.pml.stubs.CompanyNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Against the company-server stand-in at the pml.server property (stubs/test-host.sh, stubs/company.json). */
public class SyncReceiverTest extends AppTest {
    private Network wifi;

    @Before
    public void companyWifi() {
        // Each test starts connected to the company Wi-Fi, whose Network handle is attached to
        // every delivered intent.
        wifi = CompanyNetwork.wifi(app, "Brilanor");
    }

    private void snapshot(String serverId, String token, boolean alerts) throws Exception {
        SyncWatch.save(app, new JSONObject().put("url", System.getProperty("pml.server")).put("serverId", serverId)
                .put("token", token).put("userId", "ana").put("pending", 2).put("alerts", alerts)
                .put("oldest", System.currentTimeMillis() - 13 * 3600000L));
    }

    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        // Settles pending work so that notifications and preference writes made off the main
        // thread are visible to the assertions.
        Start.settle();
    }

    private void deliver(String action) throws Exception {
        // An explicit intent reaches SyncReceiver directly, carrying the network the receiver
        // should use.
        broadcast(new Intent(app, SyncReceiver.class).setAction(action).putExtra(ConnectivityManager.EXTRA_NETWORK, wifi));
    }

    private String notice(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // Title and text are joined so one string comparison checks both; null means no notice was
        // posted under that id.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void bootArmsTheWifiCallbackAndTheReminderAndPollAlarms() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<String> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction() + " " + alarm.interval);
        // Sorted because the alarm manager does not guarantee order. Intervals are 900000 ms (15
        // minutes) for polling and 10800000 ms (3 hours) for the reminder.
        alarms.sort(null);
        assertEquals(List.of(SyncWatch.ACTION_POLL + " 900000", SyncWatch.ACTION_REMINDER + " 10800000"), alarms);
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbackPendingIntents().size());
    }

    @Test
    public void reminderNotifiesItemsWaiting12HoursUnlessAlertsAreOff() throws Exception {
        snapshot("brilanor-fabrica", "token-ana", false);
        deliver(SyncWatch.ACTION_REMINDER);
        // With alerts off the reminder posts nothing, even though the items are old enough.
        assertNull(notice(1002));
        snapshot("brilanor-fabrica", "token-ana", true);
        deliver(SyncWatch.ACTION_REMINDER);
        assertEquals("Pendências aguardando envio | PlasOne: 2 pendências aguardam envio há 13 h. "
                + "Abra o PlasOne no Wi-Fi da empresa ou compartilhe pelo WhatsApp.", notice(1002));
    }

    @Test
    public void arrivalOnTheCompanyWifiNotifiesThenPolls() throws Exception {
        snapshot("outro-servidor", "token-ana", true);
        deliver(SyncWatch.ACTION_NETWORK);
        // The server reports a different id than the snapshot's serverId, so no arrival notice is
        // posted.
        assertNull(notice(1001));
        snapshot("brilanor-fabrica", "token-ana", true);
        deliver(SyncWatch.ACTION_NETWORK);
        assertEquals("Você chegou na Brilanor | PlasOne: 2 pendências prontas para enviar. Toque para abrir e enviar.", notice(1001));
        assertEquals(4, SyncWatch.prefs(app).getLong("alertCursor", 0));
    }

    @Test
    public void pollNotifiesAssignedItemsAndRepliesAfterTheCursor() throws Exception {
        snapshot("brilanor-fabrica", "token-ana", true);
        // Starting the cursor at 1 makes the poll report only events after it.
        SyncWatch.prefs(app).edit().putLong("cursor", 1).apply();
        deliver(SyncWatch.ACTION_POLL);
        assertEquals("Nova pendência para você | PML-102 · Calibrar balança da expedição", notice(AlertsPoll.ID_ASSIGNED));
        assertEquals("Resposta em uma pendência sua | PML-101 · Peça chegou no almoxarifado", notice(AlertsPoll.ID_REPLY));
        assertEquals(4, SyncWatch.prefs(app).getLong("alertCursor", 0));
        assertEquals(2, SyncWatch.prefs(app).getInt("mine", 0));
    }

    @Test
    public void unauthorizedPollDropsTheToken() throws Exception {
        snapshot("brilanor-fabrica", "token-antigo", true);
        deliver(SyncWatch.ACTION_POLL);
        // A token the server rejects is removed from the stored snapshot, and no alert is posted.
        assertFalse(SyncWatch.prefs(app).contains("token"));
        assertNull(notice(AlertsPoll.ID_ASSIGNED));
    }
}
