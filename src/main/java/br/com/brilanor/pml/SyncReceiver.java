/*
 * Routes broadcast actions to SyncWatch and AlertsPoll. Boot re-arms the watcher and alarms, and
 * the reminder runs on the calling thread. The poll and network actions run on a named background
 * thread under goAsync, so blocking network work stays off the main thread while the broadcast is
 * kept open. Intents with no action or an unknown one are ignored.
 */
package br.com.brilanor.pml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recebe os gatilhos de pendências: boot, lembrete, polling e rede.
 */
public class SyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) return;
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            SyncWatch.arm(context);
            return;
        }
        if (SyncWatch.ACTION_REMINDER.equals(action)) {
            SyncWatch.onReminder(context);
            return;
        }
        if (SyncWatch.ACTION_POLL.equals(action)) {
            // finish() sits in finally so the broadcast ends even when the work throws.
            PendingResult pending = goAsync();
            new Thread(() -> {
                try { AlertsPoll.run(context); } catch (Exception ignored) {}
                finally { pending.finish(); }
            }, "PML-alerts").start();
            return;
        }
        if (!SyncWatch.ACTION_NETWORK.equals(action)) return;
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                SyncWatch.onNetwork(context, intent);
                AlertsPoll.run(context);
            }
            catch (Exception ignored) {}
            finally { pending.finish(); }
        }, "PML-arrival").start();
    }
}
