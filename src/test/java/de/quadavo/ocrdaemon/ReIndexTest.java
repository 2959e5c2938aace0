package de.quadavo.ocrdaemon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Re-indexing against the DMS stand-in of stubs/, started as its own process. */
public class ReIndexTest {
    private static final File FOLDER = new File("target/dms");
    private static final File TENANT = new File(FOLDER, "t1");
    private static Process dms;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        TestDaemon.start();
        FileUtils.deleteDirectory(FOLDER);
        TENANT.mkdirs();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        dms = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DmsServer.java",
                String.valueOf(port), FOLDER.getPath(), "dms", "secret").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(dms.getInputStream(), StandardCharsets.UTF_8));
        for (String line = out.readLine(); !line.startsWith("DMS stand-in on"); line = out.readLine()) {
        }
    }

    @AfterClass
    public static void stop() {
        dms.destroy();
    }

    @Before
    public void noCredentials() {
        ReIndexPolling.username = null;
        ReIndexPolling.password = null;
    }

    private static void reIndex(String id, String password) throws Exception {
        Map<String, String> headers = new HashMap<>();
        if (id != null) {
            headers.put("id", id);
            headers.put("tenantId", "t1");
            headers.put("remotePort", String.valueOf(port));
        }
        headers.put("username", "dms");
        headers.put("password", password);
        TestDaemon.put("/reIndex", new byte[0], headers, null);
    }

    /** The text that the daemon sent back for the document, once it has arrived. */
    private static String sentText(String id) throws Exception {
        File json = new File(TENANT, id + ".json");
        for (int i = 0; i < 60 && !json.exists(); i++) {
            Thread.sleep(500);
        }
        String metadataAndLanguages = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        assertTrue(metadataAndLanguages, metadataAndLanguages.contains("\"de\"") && metadataAndLanguages.contains("Content-Type"));
        return new String(Files.readAllBytes(new File(TENANT, id + ".txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void documentsAreReIndexed() throws Exception {
        Files.write(new File(TENANT, "doc").toPath(), TestDaemon.textPdf("Die Rechnung wurde bereits letzte Woche von uns bezahlt."));
        Files.write(new File(TENANT, "scan").toPath(), TestDaemon.scan(Color.BLACK, "Rechnung 4711", "Lieferschein Hamburg"));
        reIndex("doc", "secret");
        reIndex("scan", "secret");

        String text = sentText("doc");
        assertTrue(text, text.contains("Die Rechnung wurde bereits letzte Woche von uns bezahlt."));
        text = sentText("scan");
        assertTrue(text, text.contains("Lieferschein Hamburg"));
        assertTrue(text, text.indexOf('\0') < 0);
    }

    @Test
    public void refusedCredentialsSuspendUntilRightOnesArrive() throws Exception {
        Files.write(new File(TENANT, "later").toPath(), TestDaemon.textPdf("Die Rechnung wurde bereits letzte Woche von uns bezahlt."));
        reIndex("later", "wrong");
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
