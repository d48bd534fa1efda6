/*
 * Robolectric tests of how MainActivity turns incoming intents into the encrypted "share.v3" value
 * and into page scripts. Shared text and files are imported once, and the page is told through
 * window.pml scripts. Attachment count and size limits leave an existing share untouched. Relaunch
 * from history and recreation import nothing. Configuration links need both parameters. Back
 * presses and screen captures are forwarded to the page. Each test starts with launch or newIntent
 * from AppTest and reads results through share() and page().
 */
package br.com.brilanor.pml;

import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import br.com.brilanor.pml.stubs.ScreenCapture;
import br.com.brilanor.pml.stubs.SharingApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {
    /**
     * Root folder from which SharingApp serves the files the intents point to.
     */
    @Rule public TemporaryFolder userFiles = new TemporaryFolder();

    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private Intent files(String... names) {
        SharingApp.install(userFiles.getRoot());
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names) uris.add(SharingApp.uri(name));
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    @Test
    public void sharedTextIsImportedOnceAndThePageIsTold() throws Exception {
        launch(text("abc"));
        // Imported text is stored with a leading newline.
        assertEquals("\nabc", new JSONObject(share()).getString("text"));
        assertEquals(Collections.singletonList("window.pmlShare&&window.pmlShare()"), page());
    }

    @Test
    public void sharedImageIsStoredAsJpegOfAtMost1600Px() throws Exception {
        ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "png", userFiles.newFile("foto.png"));
        launch(files("foto.png"));
        JSONObject attachment = new JSONObject(share()).getJSONArray("attachments").getJSONObject(0);
        assertEquals("foto.png", attachment.getString("name"));
        assertEquals("image/jpeg", attachment.getString("mime"));
        byte[] stored = AttachmentStore.read(app, attachment.getString("id"));
        assertEquals(attachment.getInt("size"), stored.length);
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(stored));
        // FF D8 is the JPEG start-of-image marker, proving the PNG was re-encoded.
        assertEquals(Arrays.asList(0xff, 0xd8), Arrays.asList(stored[0] & 0xff, stored[1] & 0xff));
        // The longer side is cut to 1600 and the shorter one scaled alike: 2000 × 1600 / 3000 =
        // 1066.67, stored as 1067.
        assertEquals(Arrays.asList(1600, 1067), Arrays.asList(jpeg.getWidth(), jpeg.getHeight()));
    }

    @Test
    public void aSeventhAttachmentOrAFileOver15MbLeavesTheShareAsItWas() throws Exception {
        for (int i = 1; i <= 7; i++) Files.write(new File(userFiles.getRoot(), i + ".txt").toPath(), new byte[] { 'x' });
        launch(files("1.txt", "2.txt", "3.txt", "4.txt", "5.txt", "6.txt"));
        String six = share();
        assertEquals(6, new JSONObject(six).getJSONArray("attachments").length());

        newIntent(files("7.txt"));
        assertEquals("PlasOne: Máximo de seis anexos. Importe os demais separadamente.", ShadowToast.getTextOfLatestToast());
        // The seventh file is refused as a whole, and the stored share string stays byte-for-byte
        // the same.
        assertEquals(six, share());

        activity.pause().stop().destroy();
        // Resets the share between the two halves of the test, so the oversized file cannot build
        // on the six earlier attachments.
        PmlNativePlugin.writeSecure(app, "share.v3", "");
        try (RandomAccessFile big = new RandomAccessFile(userFiles.newFile("grande.bin"), "rw")) {
            // One byte over 15 MiB, the smallest size that must be refused.
            big.setLength(15 * 1024 * 1024 + 1);
        }
        launch(files("grande.bin"));
        assertEquals("PlasOne: Anexo maior que 15 MB.", ShadowToast.getTextOfLatestToast());
        assertEquals("", share());
    }

    @Test
    public void relaunchFromHistoryAndRecreationImportNothingAndANewIntentImportsOnce() throws Exception {
        // Launched from history, the same text intent must not import again.
        launch(text("abc").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals("", share());
        activity.recreate();
        Start.settle();
        assertEquals("", share());
        newIntent(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "def"));
        assertEquals("\ndef", new JSONObject(share()).getString("text"));
        // Only the later PROCESS_TEXT intent told the page, so exactly one script was evaluated.
        assertEquals(1, page().size());
    }

    @Test
    public void configurationLinkNeedsBothUrlAndId() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("plasone://configurar?url=http://pml.local&id=tok")));
        // This link lacks id, so it evaluates nothing; the single script comes from the first
        // link. Slashes appear escaped as JSONObject quoting produces them.
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("plasone://configurar?url=http://pml.local")));
        assertEquals(Collections.singletonList("window.pmlConfigure&&window.pmlConfigure(\"http:\\/\\/pml.local\",\"tok\")"), page());
    }

    @Test
    public void backAndScreenCaptureAreHandedToThePage() throws Exception {
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
        main.getOnBackPressedDispatcher().onBackPressed();
        ScreenCapture.notice(main);
        Start.settle();
        assertEquals(Arrays.asList("window.pmlBack && window.pmlBack()", "window.pmlScreenshot && window.pmlScreenshot()"), page());
        // The back press went to the page instead of finishing the activity.
        assertTrue(!main.isFinishing());
    }
}
