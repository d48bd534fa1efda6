/*
 * Unit tests of PmlPolicy's pure decisions, needing no device. Server URLs are limited to private
 * IPv4 addresses over HTTP or HTTPS. Network kinds are picked by precedence, and Wi-Fi names and
 * addresses are cleaned. Attachment ids and image scaling are checked. Notification throttles and
 * the workday and working-hour windows are evaluated in a fixed time zone against epoch
 * milliseconds built by at().
 */
package br.com.brilanor.pml;

import java.time.OffsetDateTime;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PmlPolicyTest {
    private static final TimeZone SP = TimeZone.getTimeZone("America/Sao_Paulo");
    /**
     * One hour in milliseconds.
     */
    private static final long H = 3600000L;

    /** 2026-12-17 is a Thursday. */
    private static long at(String local) {
        // Fixes the offset at -03:00, so the strings read as wall-clock times in the SP zone and
        // the hour checks below line up.
        return OffsetDateTime.parse(local + "-03:00").toInstant().toEpochMilli();
    }

    @Test
    public void serverUrlMustBeAPrivateIpv4() throws Exception {
        // Covers each of the three private ranges; port, path and trailing slash must survive
        // unchanged.
        for (String ok : new String[] { "http://10.1.2.3:8080/health", "https://172.31.0.9/", "http://192.168.0.1" })
            assertEquals(ok, PmlPolicy.privateUrl(ok).toString());
        String[][] refused = {
                { "http://172.32.0.1/", "Somente endereços privados da empresa são permitidos." },
                { "http://127.0.0.1/", "Somente endereços privados da empresa são permitidos." },
                { "http://10.0.0.256/", "Somente endereços privados da empresa são permitidos." },
                { "http://servidor.local/", "Configure o IP local do servidor." },
                { "http://ana@10.0.0.1/", "Configure o IP local do servidor, sem usuário na URL." },
                { "ftp://10.0.0.1/", "Use HTTP ou HTTPS." } };
        for (String[] bad : refused) {
            try {
                PmlPolicy.privateUrl(bad[0]);
                fail(bad[0]);
            } catch (Exception e) {
                // Passing the URL as the assertion message makes a failure name the input that was
                // misjudged.
                assertEquals(bad[0], bad[1], e.getMessage());
            }
        }
    }

    @Test
    public void networkKindFollowsPrecedenceAndDeviceNamesAreCleaned() {
        // Precedence is VPN, then Wi-Fi, then cellular, then "other". Only a missing network (last
        // flag false) gives "none".
        assertEquals("vpn", PmlPolicy.classify(true, true, true, true));
        assertEquals("wifi", PmlPolicy.classify(false, true, true, true));
        assertEquals("cellular", PmlPolicy.classify(false, false, true, true));
        assertEquals("other", PmlPolicy.classify(false, false, false, true));
        assertEquals("none", PmlPolicy.classify(false, false, false, false));
        assertEquals("Rede móvel (3G/4G/5G)", PmlPolicy.label("cellular"));
        assertEquals("Outra rede", PmlPolicy.label("other"));
        assertEquals("Fábrica", PmlPolicy.cleanSsid("\"Fábrica\""));
        // The placeholder name is reported as null instead of being shown.
        assertNull(PmlPolicy.cleanSsid("<unknown ssid>"));
        assertEquals("0a:1b:2c:3d:4e:5f", PmlPolicy.cleanBssid("0A:1B:2C:3D:4E:5F"));
        // Lowercased on output; the placeholder all-zero address maps to null.
        assertNull(PmlPolicy.cleanBssid("02:00:00:00:00:00"));
        assertEquals("4G", PmlPolicy.generation(13));
        // An unmapped code yields an empty string, not an exception.
        assertEquals("", PmlPolicy.generation(18));
    }

    @Test
    public void attachmentIdsAndImageSizes() {
        assertTrue(PmlPolicy.validAttachmentId("0f9303ec-0fcd-47f2-8e00-0f46e072d4a1"));
        assertFalse(PmlPolicy.validAttachmentId("curto"));
        assertFalse(PmlPolicy.validAttachmentId("../../shared_prefs"));
        assertEquals(2, PmlPolicy.sampleSize(4000, 3000, 1600));
        // Halving 3199 would give 1599, below 1600, so no subsampling is allowed. 4000 halves to
        // 2000, still at least 1600, so the first case gets 2.
        assertEquals(1, PmlPolicy.sampleSize(3199, 1000, 1600));
        assertArrayEquals(new int[] { 1600, 1200 }, PmlPolicy.fitSize(4000, 3000, 1600));
        // The longer side is capped even when it is the height: 3200 → 1600 halves the width to
        // 900.
        assertArrayEquals(new int[] { 900, 1600 }, PmlPolicy.fitSize(1800, 3200, 1600));
        // Images already within the limit are not enlarged.
        assertArrayEquals(new int[] { 1000, 800 }, PmlPolicy.fitSize(1000, 800, 1600));
    }

    @Test
    public void arrivalAndReminderAreThrottled() {
        long now = at("2026-12-17T10:00");
        assertTrue(PmlPolicy.shouldNotifyArrival(1, 0, now));
        // Arrival notices are spaced at least 20 minutes apart: 19 minutes is too soon, 20 is
        // enough. With nothing pending there is no notice at all.
        assertFalse(PmlPolicy.shouldNotifyArrival(1, now - 19 * 60000, now));
        assertTrue(PmlPolicy.shouldNotifyArrival(1, now - 20 * 60000, now));
        assertFalse(PmlPolicy.shouldNotifyArrival(0, 0, now));
        // A reminder needs the oldest item to be 12 hours old. A reminder sent 11 hours earlier
        // suppresses the next one even when items are 30 hours old.
        assertTrue(PmlPolicy.shouldRemind(2, now - 12 * H, 0, now));
        assertFalse(PmlPolicy.shouldRemind(2, now - 11 * H, 0, now));
        assertFalse(PmlPolicy.shouldRemind(2, now - 30 * H, now - 11 * H, now));
        // Hours are truncated: 90 minutes shows as "1 h".
        assertEquals("1 h", PmlPolicy.ageLabel(90 * 60000));
        assertEquals("2 dias", PmlPolicy.ageLabel(48 * H));
    }

    @Test
    public void alertsKeepToWorkdaysAndHours() {
        // Entries are trimmed, non-date words such as "natal" are dropped, and the result is a set
        // regardless of input order.
        Set<String> off = PmlPolicy.parseOffDays("2026-12-25, natal ,2026-12-24");
        assertEquals(Set.of("2026-12-24", "2026-12-25"), off);
        // Due alerts start at 08:00, are sent once per day (the third argument records the last
        // day notified), and skip listed off days and the Saturday two days after the base
        // Thursday.
        assertTrue(PmlPolicy.shouldNotifyDue("2026-12-17", 1, "", at("2026-12-17T08:00"), SP, off));
        assertFalse(PmlPolicy.shouldNotifyDue("2026-12-17", 1, "", at("2026-12-17T07:59"), SP, off));
        assertFalse(PmlPolicy.shouldNotifyDue("2026-12-17", 1, "2026-12-17", at("2026-12-17T10:00"), SP, off));
        assertFalse(PmlPolicy.shouldNotifyDue("2026-12-24", 1, "", at("2026-12-24T10:00"), SP, off));
        assertFalse(PmlPolicy.shouldNotifyDue("2026-12-19", 1, "", at("2026-12-19T10:00"), SP, off));

        long noon = at("2026-12-17T12:00");
        assertTrue(PmlPolicy.shouldNotifyOutside(noon - 2 * H, 0, noon, SP, off));
        // An outside notice requires two hours; one hour is not enough.
        assertFalse(PmlPolicy.shouldNotifyOutside(noon - H, 0, noon, SP, off));
        // A notice already given that morning blocks another; one from the previous afternoon does
        // not.
        assertFalse(PmlPolicy.shouldNotifyOutside(noon - 2 * H, at("2026-12-17T08:30"), noon, SP, off));
        assertTrue(PmlPolicy.shouldNotifyOutside(noon - 2 * H, at("2026-12-16T16:00"), noon, SP, off));
        // At 17:00 it stays silent although two hours have passed, so that hour falls outside the
        // notification window.
        assertFalse(PmlPolicy.shouldNotifyOutside(at("2026-12-17T15:00"), 0, at("2026-12-17T17:00"), SP, off));

        assertTrue(PmlPolicy.shouldNotifyIdle(noon - 4 * H, 0, noon, SP, off));
        // A notice three hours earlier blocks a new idle alert. A zero timestamp means there is no
        // activity to measure from.
        assertFalse(PmlPolicy.shouldNotifyIdle(noon - 4 * H, noon - 3 * H, noon, SP, off));
        assertFalse(PmlPolicy.shouldNotifyIdle(0, 0, noon, SP, off));
        assertFalse(PmlPolicy.shouldNotifyIdle(at("2026-12-17T14:00"), 0, at("2026-12-17T18:00"), SP, off));
    }
}
