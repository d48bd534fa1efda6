/*
 * Exercises PmlNativePlugin through the same call path the page uses: encrypted values, the
 * attachment lifecycle and its errors, sync snapshots with their alarms, network description and
 * location status, and recording with crash recovery. Each test launches MainActivity first, so
 * the plugin is loaded before AppTest.call reaches it.
 */
package br.com.brilanor.pml;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;

import br.com.brilanor.pml.stubs.CompanyNetwork;
import br.com.brilanor.pml.stubs.Microphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PmlNativePluginTest extends AppTest {
    private static byte[] audio(int size) {
        byte[] bytes = new byte[size];
        // A fixed seed makes audio(n) return the same bytes every time, so the expected content
        // can be rebuilt for comparison.
        new Random(7).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void secureValueWrittenByThePageReadsBack() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // A key never written reads back as "".
        assertEquals("", call("readSecure", "{\"key\": \"share.v3\"}").getString("value"));
        call("writeSecure", "{\"key\": \"share.v3\", \"value\": \"{\\\"text\\\":\\\"oi\\\"}\"}");
        assertEquals("{\"text\":\"oi\"}", call("readSecure", "{\"key\": \"share.v3\"}").getString("value"));
        // The raw preference holds only the Base64 blob, never the plaintext.
        assertFalse(app.getSharedPreferences("pml_secure", 0).getString("share.v3", "").contains("oi"));
    }

    @Test
    public void attachmentsArePutReadListedAndDeleted() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // The size reported is that of the decoded bytes.
        assertEquals(7, call("putAttachment", "{\"id\": \"anexo-0001\", \"data\": \"UGxhc09uZQ==\"}").getInt("size"));
        assertEquals("UGxhc09uZQ==", call("readAttachment", "{\"id\": \"anexo-0001\"}").getString("data"));
        assertTrue(call("hasAttachment", "{\"id\": \"anexo-0001\"}").getBoolean("exists"));
        JSONObject list = call("listAttachments", "{\"minAgeMs\": 0}");
        assertEquals("[\"anexo-0001\"]", list.getJSONArray("ids").toString());
        // On disk the attachment takes 35 bytes: the 7 data bytes plus 12 and 16, matching the IV
        // and GCM tag sizes of PmlNativePlugin.encrypt.
        assertEquals(7 + 12 + 16, list.getLong("totalBytes"));
        // 600000 ms is ten minutes; the file just written is younger, so it is filtered out.
        assertEquals(0, call("listAttachments", "{\"minAgeMs\": 600000}").getJSONArray("ids").length());
        call("deleteAttachment", "{\"id\": \"anexo-0001\"}");
        assertFalse(call("hasAttachment", "{\"id\": \"anexo-0001\"}").getBoolean("exists"));
        assertEquals("Anexo não encontrado neste aparelho.", call("readAttachment", "{\"id\": \"anexo-0001\"}").getString("error"));
        // An id shaped like a path is refused before any file is touched.
        assertEquals("Identificador de anexo inválido.", call("deleteAttachment", "{\"id\": \"../prefs\"}").getString("error"));
    }

    @Test
    public void saveSyncStoresTheSnapshotAndArmsTheAlarms() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        call("saveSync", "{\"url\": \"http://pml.local\", \"serverId\": \"fab\", \"token\": \"t1\", \"userId\": \"ana\", \"pending\": 3}");
        assertEquals("http://pml.local", SyncWatch.prefs(app).getString("url", ""));
        assertEquals("t1", SyncWatch.prefs(app).getString("token", ""));
        assertEquals(3, SyncWatch.prefs(app).getInt("pending", 0));
        assertTrue(SyncWatch.prefs(app).getLong("lastOpen", 0) > 0);
        // One saveSync arms two alarms.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        call("saveSync", "{\"url\": \"http://pml.local\"}");
        // A snapshot without a token removes the stored one, so each save replaces the previous
        // snapshot instead of merging with it.
        assertFalse(SyncWatch.prefs(app).contains("token"));
    }

    @Test
    public void networkTellsKindLabelAndSsidOrNone() throws Exception {
        CompanyNetwork.wifi(app, "Brilanor");
        launch(new Intent(Intent.ACTION_MAIN));
        JSONObject wifi = call("network", "{}");
        assertEquals("wifi", wifi.getString("kind"));
        assertEquals("Wi-Fi", wifi.getString("label"));
        assertEquals("Brilanor", wifi.getString("ssid"));
        assertEquals("prompt", call("checkPermissions", "{}").getString("location"));
        // Location permission was never granted, so startLocation reports "denied".
        assertEquals("denied", call("startLocation", "{}").getString("status"));
        CompanyNetwork.none(app);
        JSONObject none = call("network", "{}");
        assertEquals("none", none.getString("kind"));
        assertEquals("Sem conexão", none.getString("label"));
    }

    @Test
    public void recordingIsStoredAsAnAttachment() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        Microphone.audio = File.createTempFile("mic", ".aac");
        // Provides the 6000 bytes the recording is expected to yield.
        Files.write(Microphone.audio.toPath(), audio(6000));
        String id = call("startRecording", "{\"userId\": \"ana\"}").getString("id");
        // The marker exists while the recording runs.
        assertTrue(new File(RecordingFinalizer.dir(app), "current.json").exists());
        // Advancing the main looper moves the elapsed clock by three seconds, which becomes the
        // 3000 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONObject saved = call("stopRecording", "{}");
        assertEquals(id, saved.getString("id"));
        assertEquals(6000, saved.getInt("size"));
        assertEquals(3000, saved.getLong("duration"));
        assertArrayEquals(audio(6000), AttachmentStore.read(app, id));
        assertFalse(new File(RecordingFinalizer.dir(app), "current.json").exists());
    }

    @Test
    public void interruptedRecordingIsRecoveredOnce() throws Exception {
        // Recreates what a recording cut off by process death leaves behind: the audio file and
        // its marker, both present before the app starts.
        Files.write(new File(RecordingFinalizer.dir(app), "orfa.aac").toPath(), audio(12000));
        RecordingFinalizer.writeMarker(app, "orfa", "orfa.aac", true, "ana");
        launch(new Intent(Intent.ACTION_MAIN));
        JSONObject found = call("recoverRecording", "{}");
        assertTrue(found.getBoolean("found"));
        assertEquals("ana", found.getString("userId"));
        // 1000 ms matches 12000 bytes at the 96 kbps bit rate startRecording sets: 12000 × 8 =
        // 96000 bits.
        assertEquals(1000, found.getLong("duration"));
        assertArrayEquals(audio(12000), AttachmentStore.read(app, found.getString("id")));
        // Recovery consumes the marker, so a second call finds nothing.
        assertFalse(call("recoverRecording", "{}").getBoolean("found"));
    }
}
