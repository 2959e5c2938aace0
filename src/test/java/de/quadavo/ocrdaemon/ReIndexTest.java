/*
 * Checks that the daemon fetches documents from the DMS server that TestDaemon starts, reads their
 * text and sends it back, and that the server then writes id.txt and id.json under the tenant
 * folder. Each test writes source files into that folder, asks the daemon to re-index them through
 * reIndex, then polls with sentText for the returned files. The static credentials in
 * ReIndexPolling are shared by all tests and are cleared before each one.
 */
package de.quadavo.ocrdaemon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Re-indexing against the DMS stand-in of stubs/, which TestDaemon starts. */
public class ReIndexTest {
    /**
     * The server maps the tenantId header "t1" to this subfolder, so files written here are the
     * documents it serves.
     */
    private static final File TENANT = new File(TestDaemon.DMS_FOLDER, "t1");

    @BeforeClass
    public static void start() throws Exception {
        TestDaemon.start();
        TENANT.mkdirs();
    }

    @Before
    public void noCredentials() {
        ReIndexPolling.username = null;
        ReIndexPolling.password = null;
    }

    private static void reIndex(String id, String password) throws Exception {
        Map<String, String> headers = new HashMap<>();
        // With a null id only the credentials are sent, which the last test uses to resume a
        // queued request.
        if (id != null) {
            headers.put("id", id);
            headers.put("tenantId", "t1");
            headers.put("remotePort", String.valueOf(TestDaemon.dmsPort));
        }
        headers.put("username", "dms");
        headers.put("password", password);
        // The body is empty; put throws unless the daemon answers 200, and no response headers are
        // collected.
        TestDaemon.put("/reIndex", new byte[0], headers, null);
    }

    /** The text that the daemon sent back for the document, once it has arrived. */
    private static String sentText(String id) throws Exception {
        File json = new File(TENANT, id + ".json");
        // Waits at most 60 times 500 ms, 30 seconds; if the file never appears, readAllBytes
        // throws.
        for (int i = 0; i < 60 && !json.exists(); i++) {
            Thread.sleep(500);
        }
        String metadataAndLanguages = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        // The server builds this file from the metadata and languages headers, so it must hold the
        // language "de" and a Content-Type entry.
        assertTrue(metadataAndLanguages, metadataAndLanguages.contains("\"de\"") && metadataAndLanguages.contains("Content-Type"));
        // The server writes .txt before .json, so the text exists once the .json has been seen.
        return new String(Files.readAllBytes(new File(TENANT, id + ".txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void documentsAreReIndexed() throws Exception {
        Files.write(new File(TENANT, "doc").toPath(), TestDaemon.textPdf("Die Rechnung wurde bereits letzte Woche von uns bezahlt."));
        Files.write(new File(TENANT, "scan").toPath(), TestDaemon.scan(Color.BLACK, "Rechnung 4711", "Lieferschein Hamburg"));
        Files.write(new File(TENANT, "letter").toPath(), TestDaemon.letter().getBytes(StandardCharsets.UTF_8));
        reIndex("doc", "secret");
        reIndex("scan", "secret");
        reIndex("letter", "secret");

        String text = sentText("doc");
        assertTrue(text, text.contains("Die Rechnung wurde bereits letzte Woche von uns bezahlt."));
        text = sentText("scan");
        assertTrue(text, text.contains("Lieferschein Hamburg"));
        // OCR text must hold no NUL characters.
        assertTrue(text, text.indexOf('\0') < 0);
        // The text parser hands the letter over in buffers of 4096 characters; none is dropped.
        text = sentText("letter");
        assertTrue(text, text.contains("Zeile 0") && text.contains("Zeile 149"));
    }

    @Test
    public void unreadableDocumentIsNotSentBack() throws Exception {
        Files.write(new File(TENANT, "broken").toPath(), TestDaemon.BROKEN_PDF);
        Files.write(new File(TENANT, "after").toPath(), TestDaemon.textPdf("Die Rechnung wurde bereits letzte Woche von uns bezahlt."));
        reIndex("broken", "secret");
        reIndex("after", "secret");
        assertTrue(sentText("after").contains("letzte Woche"));
        // Absence can't be polled, so a fixed wait gives a reply for "broken" time to arrive.
        Thread.sleep(2000);
        assertFalse(new File(TENANT, "broken.txt").exists());
    }

    @Test
    public void refusedCredentialsSuspendUntilRightOnesArrive() throws Exception {
        Files.write(new File(TENANT, "later").toPath(), TestDaemon.textPdf("Die Rechnung wurde bereits letzte Woche von uns bezahlt."));
        // The server's basic auth refuses this password with 401.
        reIndex("later", "wrong");
        // Polls up to 40 times 250 ms while ReIndexPolling.username is still set.
        for (int i = 0; i < 40 && ReIndexPolling.username != null; i++) {
            Thread.sleep(250);
        }
        Thread.sleep(2000);
        assertFalse(new File(TENANT, "later.txt").exists());

        // Credentials alone resume the processing of the queued request.
        reIndex(null, "secret");
        assertTrue(sentText("later").contains("letzte Woche"));
    }
}
