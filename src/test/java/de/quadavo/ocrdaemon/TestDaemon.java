package de.quadavo.ocrdaemon;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Starts the daemon once per test run, as the static start does for a service host, and makes the
 * documents that the tests send to it. The DMS stand-in of stubs/ is started first, as its own
 * process, so that the daemon starts with its certificate in the trust store.
 */
public class TestDaemon {
    public static final File DMS_FOLDER = new File("target/dms");
    /** A PDF header with nothing readable after it. */
    public static final byte[] BROKEN_PDF = "%PDF-1.4\n1 0 obj garbage\n".getBytes(StandardCharsets.US_ASCII);
    public static int dmsPort;
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            FileUtils.deleteDirectory(DMS_FOLDER);
            try (ServerSocket socket = new ServerSocket(0)) {
                dmsPort = socket.getLocalPort();
            }
            Process dms = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DmsServer.java",
                    String.valueOf(dmsPort), DMS_FOLDER.getPath(), "dms", "secret").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(dms::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(dms.getInputStream(), StandardCharsets.UTF_8));
            for (String line = out.readLine(); !line.startsWith("DMS stand-in on"); line = out.readLine()) {
            }
            System.setProperty("javax.net.ssl.trustStore", new File(DMS_FOLDER, "dms.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "dmsstandin");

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

    /** A German plain text letter of 150 numbered lines, well over 4096 characters. */
    public static String letter() {
        StringBuilder letter = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            letter.append("Die Rechnung wurde bereits letzte Woche von uns bezahlt. Zeile ").append(i).append('\n');
        }
        return letter.toString();
    }

    /** A PDF without text: the image on a page of its size in points. */
    public static byte[] scanPdf(byte[] image) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDImageXObject scan = PDImageXObject.createFromByteArray(document, image, "scan");
            PDPage page = new PDPage(new PDRectangle(scan.getWidth(), scan.getHeight()));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(scan, 0, 0);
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
