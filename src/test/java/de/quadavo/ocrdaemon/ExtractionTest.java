/*
 * Tests the extraction of attribute values from page regions, both through the running daemon's
 * "/extraction" route and by calling the Extraction bean directly with a headers map. Regions are
 * JSON objects with a German label, an optional value class and regex, and a box in page points.
 * The bean returns the values in the "attributes" and "attributesSet" headers, which the tests
 * parse with the MongoDB JSON helper. The cases cover text PDFs, scans, conversion per value
 * class, updating an existing attribute set and empty input.
 */
package de.quadavo.ocrdaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.awt.Color;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.Decimal128;
import org.junit.Test;

public class ExtractionTest {
    private static final String TWO_EXTRACTS_ON_TEXT_PDF =
            "[{\"i18n\":{\"de\":\"Rechnung\"},\"x\":0,\"y\":30,\"width\":595,\"height\":30},"
            + "{\"i18n\":{\"de\":\"Betrag\"},\"class\":\"Decimal128\",\"regex\":\"[0-9][0-9.]*.[0-9]+\",\"x\":0,\"y\":70,\"width\":595,\"height\":30}]";

    /** Region of line i of TestDaemon.textPdf. */
    private static String extract(String i18n, String extractClass, int line, String more) {
        return "{\"i18n\":{\"de\":\"" + i18n + "\"},\"class\":\"" + extractClass + "\",\"x\":0,\"y\":" + (30 + 40 * line)
                + ",\"width\":595,\"height\":30" + more + "}";
    }

    /**
     * Runs the bean in-process, without the daemon, and returns the attribute set it wrote back
     * into the headers; the attributesSet header is sent only when one is given.
     */
    private static BasicDBList extraction(byte[] body, String extractsSet, String attributesSet) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("extractsSet", extractsSet);
        if (attributesSet != null) {
            headers.put("attributesSet", attributesSet);
        }
        new Extraction().extraction(body, headers);
        return (BasicDBList) JSON.parse(headers.get("attributesSet").toString());
    }

    private static Object value(BasicDBList attributesSet, int index) {
        return ((BasicDBObject) attributesSet.get(index)).get("value");
    }

    @Test
    public void daemonAnswersExtractionOfTextPdfAndScan() throws Exception {
        TestDaemon.start();
        Map<String, String> headers = new HashMap<>();
        headers.put("extractsSet", TWO_EXTRACTS_ON_TEXT_PDF);
        Map<String, String> response = new HashMap<>();
        TestDaemon.put("/extraction", TestDaemon.textPdf("Rechnung 4711", "Betrag 1.234,56"), headers, response);
        BasicDBObject attributes = (BasicDBObject) JSON.parse(response.get("attributes"));
        // The "attributes" header maps each label to its value as a string.
        assertEquals("Rechnung 4711", attributes.getString("Rechnung"));
        assertEquals("1.234,56", attributes.getString("Betrag"));
        assertEquals(2, ((BasicDBList) JSON.parse(response.get("attributesSet"))).size());
        assertTrue(new String(Files.readAllBytes(new File("target/test-logs/ocrdaemon.log").toPath()), StandardCharsets.UTF_8).contains("Starting camel route..."));

        // The scan is read at 300 dpi: its 400 pixel rows make a page 96 points high.
        headers.put("extractsSet", "[{\"i18n\":{\"de\":\"Rechnung\"},\"x\":0,\"y\":0,\"width\":288,\"height\":40},"
                + "{\"i18n\":{\"de\":\"Betrag\"},\"class\":\"Decimal128\",\"regex\":\"[0-9][0-9.]*.[0-9]+\",\"x\":0,\"y\":40,\"width\":288,\"height\":56}]");
        TestDaemon.put("/extraction", TestDaemon.scan(Color.BLACK, "Rechnung 4711", "Betrag 1.234,56"), headers, response);
        attributes = (BasicDBObject) JSON.parse(response.get("attributes"));
        // The OCR value is compared trimmed, while the regex value on the next line must match
        // exactly.
        assertEquals("Rechnung 4711", attributes.getString("Rechnung").trim());
        assertEquals("1.234,56", attributes.getString("Betrag"));
    }

    @Test
    public void scannedPdfIsReadAndReleased() throws Exception {
        TestDaemon.start();
        byte[] pdf = TestDaemon.scanPdf(TestDaemon.scan(Color.BLACK, "Rechnung 4711", "Betrag 1.234,56"));
        // No attributesSet is passed, so the one new attribute sits at index 0.
        BasicDBList attributesSet = extraction(pdf, "[{\"i18n\":{\"de\":\"Rechnung\"},\"x\":0,\"y\":0,\"width\":1200,\"height\":130}]", null);
        assertEquals("Rechnung 4711", value(attributesSet, 0).toString().trim());

        // The PDF loaded to look for text must not keep the deleted input file open.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                // A descriptor can close between listing and reading its link, which throws
                // NoSuchFileException and is ignored.
                try {
                    // On Linux each entry of /proc/self/fd links to its open file, and a file
                    // deleted while still open reads as its path plus " (deleted)".
                    String file = Files.readSymbolicLink(descriptor).toString();
                    // Only files whose path contains "/ocr" are checked, matching the "ocr" prefix
                    // the beans give their temporary input file.
                    assertFalse(file, file.contains("/ocr") && file.endsWith("(deleted)"));
                } catch (NoSuchFileException closedMeanwhile) {
                }
            }
        }
    }

    @Test
    public void valuesAreConvertedToTheClassOfTheExtract() throws Exception {
        byte[] pdf = TestDaemon.textPdf("Rechnung 4711", "TRUE", "16.12.2026", "1.234,56", "1,234.5", "Option A", "yes");
        BasicDBList attributesSet = extraction(pdf, "[" + extract("Nummer", "String", 0, "")
                + "," + extract("Bezahlt", "Boolean", 1, "")
                + "," + extract("Datum", "Date", 2, "")
                + "," + extract("Betrag", "Decimal128", 3, "")
                + "," + extract("Summe", "BigDecimal", 4, ",\"seperator\":\".\"")
                + "," + extract("Art", "SelectOption", 5, "")
                + "," + extract("Storniert", "Boolean", 6, "") + "]", null);

        assertEquals(7, attributesSet.size());
        assertEquals("Rechnung 4711", value(attributesSet, 0).toString());
        // "TRUE" becomes true, while "yes" on the last line becomes false.
        assertEquals(true, value(attributesSet, 1));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("16.12.2026"), value(attributesSet, 2));
        assertEquals(new Decimal128(new BigDecimal("1234.56")), value(attributesSet, 3));
        // compareTo ignores scale, so 1234.5 and 1234.50 count as equal; with "." as the decimal
        // separator, "1,234.5" must read as 1234.5.
        assertEquals(0, new BigDecimal("1234.5").compareTo(new BigDecimal(value(attributesSet, 4).toString())));
        BasicDBObject option = (BasicDBObject) value(attributesSet, 5);
        assertEquals("Option A", option.getString("option"));
        // The chosen option object must also be the first entry of the attribute's selectItems.
        assertEquals(option, ((BasicDBList) ((BasicDBObject) attributesSet.get(5)).get("selectItems")).get(0));
        assertEquals(false, value(attributesSet, 6));
    }

    @Test
    public void matchingAttributeIsUpdatedOtherwiseOneIsAdded() throws Exception {
        byte[] pdf = TestDaemon.textPdf("Rechnung 4711", "Betrag 1.234,56");
        BasicDBList attributesSet = extraction(pdf, TWO_EXTRACTS_ON_TEXT_PDF,
                "[{\"i18n\":{\"de\":\"Betrag\",\"en\":\"Amount\"},\"class\":\"Decimal128\",\"value\":0},"
                + "{\"i18n\":{\"de\":\"Rechnung\"},\"class\":\"Date\",\"value\":1}]");

        // Betrag matches an existing attribute and is updated in place, while the Date-class
        // Rechnung keeps value 1 and a String-class Rechnung is appended as the third entry.
        assertEquals(3, attributesSet.size());
        assertEquals(new Decimal128(new BigDecimal("1234.56")), value(attributesSet, 0));
        assertEquals(1, value(attributesSet, 1));
        assertEquals("String", ((BasicDBObject) attributesSet.get(2)).getString("class"));
        assertEquals("Rechnung 4711", value(attributesSet, 2).toString());
    }

    @Test
    public void emptyValuesAndMissingExtractsAddNothing() throws Exception {
        byte[] pdf = TestDaemon.textPdf("Rechnung 4711");
        BasicDBList attributesSet = extraction(pdf, "[" + extract("Leer", "String", 10, "") + "]", "[]");
        assertTrue(attributesSet.isEmpty());

        Map<String, Object> headers = new HashMap<>();
        // Without an extractsSet header the bean still writes both headers, as an empty object and
        // an empty list.
        new Extraction().extraction(pdf, headers);
        assertTrue(((BasicDBObject) JSON.parse(headers.get("attributes").toString())).isEmpty());
        assertFalse(((BasicDBList) JSON.parse(headers.get("attributesSet").toString())).iterator().hasNext());
    }
}
