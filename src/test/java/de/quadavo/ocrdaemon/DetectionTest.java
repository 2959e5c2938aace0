/*
 * Checks the "/detection" route of the running daemon across four cases. A German text PDF yields
 * its text, a PDF content type in the "metadata" header and "de" in the "languages" header, and a
 * black-lettered scan yields its recognised lines without NUL characters. A long text keeps its
 * first and last lines, and a PDF that cannot be read makes the request throw.
 */
package de.quadavo.ocrdaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DetectionTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDaemon.start();
    }

    @Test
    public void textPdfGivesTextMetadataAndLanguages() throws Exception {
        Map<String, String> response = new HashMap<>();
        byte[] body = TestDaemon.put("/detection", TestDaemon.textPdf(
                "Sehr geehrte Damen und Herren, wir bitten um eine schnelle Antwort.",
                "Die Rechnung wurde bereits letzte Woche von uns bezahlt."), Collections.emptyMap(), response);
        String text = new String(body, StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Die Rechnung wurde bereits letzte Woche von uns bezahlt."));
        assertEquals("application/pdf", ((BasicDBObject) JSON.parse(response.get("metadata"))).getString("Content-Type"));
        // The header is JSON whose keys are language codes, so "de" must be one of them.
        assertTrue(((BasicDBObject) JSON.parse(response.get("languages"))).containsField("de"));
    }

    @Test
    public void scanIsRecognised() throws Exception {
        String text = new String(TestDaemon.put("/detection", TestDaemon.scan(Color.BLACK, "Rechnung 4711", "Lieferschein Hamburg"),
                Collections.emptyMap(), null), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Rechnung 4711") && text.contains("Lieferschein Hamburg"));
        assertTrue(text, text.indexOf('\0') < 0);
    }

    @Test
    public void longTextIsKeptWholeAndUnreadablePdfIsAnError() throws Exception {
        String text = new String(TestDaemon.put("/detection", TestDaemon.letter().getBytes(StandardCharsets.UTF_8),
                Collections.emptyMap(), null), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Zeile 0") && text.contains("Zeile 149"));
        try {
            TestDaemon.put("/detection", TestDaemon.BROKEN_PDF, Collections.emptyMap(), null);
            // Reached only if put returns normally; the test expects put to throw
            // IllegalStateException for the unreadable PDF.
            fail("an unreadable PDF was answered as an empty text");
        } catch (IllegalStateException expected) {
        }
    }
}
