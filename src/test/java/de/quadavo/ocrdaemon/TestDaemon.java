package de.quadavo.ocrdaemon;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Starts the daemon once per test run, as the static start does for a service host, and makes the
 * documents that the tests send to it.
 */
public class TestDaemon {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            File logs = new File("target/test-logs");
            logs.mkdirs();
            OcrDaemon.start(new String[]{"/usr/bin", "/usr/share/tesseract-ocr/5/tessdata", logs.getPath(), "/usr/bin", "deu", "2", "120"});
            started = true;
        }
    }

    /** PUT to the daemon; the response body, with its headers in the given map. */
    public static byte[] put(String path, byte[] body, Map<String, String> headers, Map<String, String> responseHeaders) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:55555" + path).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException(path + " answered " + connection.getResponseCode());
        }
        for (String name : connection.getHeaderFields().keySet()) {
            if (name != null && responseHeaders != null) {
                responseHeaders.put(name, connection.getHeaderField(name));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** An A4 PDF with text; line i has its baseline 50 + 40 * i points from the top. */
    public static byte[] textPdf(String... lines) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                for (int i = 0; i < lines.length; i++) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 14);
                    content.newLineAtOffset(50, PDRectangle.A4.getHeight() - 50 - 40 * i);
                    content.showText(lines[i]);
                    content.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** A 1200x400 PNG scan; line i is drawn in 48 pixel letters with its baseline at 100 + 150 * i. */
    public static byte[] scan(Color color, String... lines) throws Exception {
        BufferedImage image = new BufferedImage(1200, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 1200, 400);
        graphics.setColor(color);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 50, 100 + 150 * i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
