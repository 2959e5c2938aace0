/*
 * Sends one red-lettered scan, built once for the class, to the running daemon's "/conversion" and
 * "/enhancement" routes. It checks that both answers are searchable PDFs holding the scan's two
 * lines, that only the enhanced PDF keeps the red of the letters, and that a PDF which already has
 * text comes back byte for byte.
 */
package de.quadavo.ocrdaemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Collections;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConversionTest {
    private static byte[] scan;

    @BeforeClass
    public static void start() throws Exception {
        TestDaemon.start();
        // Red 200 with no green or blue lies inside the thresholds that hasRed tests for.
        scan = TestDaemon.scan(new Color(200, 0, 0), "Rechnung 4711", "Lieferschein Hamburg");
    }

    /** The PDF that the route answers for the scan; its text holds the words of the scan. */
    private static PDDocument searchablePdf(String path) throws Exception {
        PDDocument pdf = PDDocument.load(TestDaemon.put(path, scan, Collections.emptyMap(), null));
        String text = new PDFTextStripper().getText(pdf);
        // The text is passed as the message so a failing run shows what was recognised.
        assertTrue(text, text.contains("Rechnung 4711") && text.contains("Lieferschein Hamburg"));
        return pdf;
    }

    /** Whether the page image has a pixel as red as the words of the scan. */
    private static boolean hasRed(PDDocument pdf) throws Exception {
        PDResources resources = pdf.getPage(0).getResources();
        for (COSName name : resources.getXObjectNames()) {
            BufferedImage image = ((PDImageXObject) resources.getXObject(name)).getImage();
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    Color color = new Color(image.getRGB(x, y));
                    // A pixel counts as red when red exceeds 120 and green and blue stay below 80;
                    // black, white and grey pixels never pass.
                    if (color.getRed() > 120 && color.getGreen() < 80 && color.getBlue() < 80) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void conversionMakesSearchablePdf() throws Exception {
        try (PDDocument pdf = searchablePdf("/conversion")) {
            // The conversion answer comes from the black-and-white pass only, so no red pixel may
            // survive.
            assertFalse(hasRed(pdf));
        }
    }

    @Test
    public void enhancementMakesSearchablePdfInColour() throws Exception {
        try (PDDocument pdf = searchablePdf("/enhancement")) {
            assertTrue(hasRed(pdf));
        }
    }

    @Test
    public void textPdfComesBackUnchanged() throws Exception {
        byte[] textPdf = TestDaemon.textPdf("Rechnung 4711");
        assertArrayEquals(textPdf, TestDaemon.put("/conversion", textPdf, Collections.emptyMap(), null));
        assertArrayEquals(textPdf, TestDaemon.put("/enhancement", textPdf, Collections.emptyMap(), null));
    }
}
