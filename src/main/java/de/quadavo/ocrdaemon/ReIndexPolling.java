/*
 * Runs as one polling worker that, per call to run, takes one re-index request off a shared static
 * deque and fetches the document it names from the requesting server over HTTPS with basic
 * authentication. The document's text and metadata are then extracted with Tika. A PDF without
 * text first goes through an ImageMagick black-white pass and Tesseract OCR. The languages of the
 * text are detected, and everything is sent back by PUT to the same URL. The credentials, the
 * deque and the SSL settings are static and shared by every worker. Credentials must be set before
 * any request is taken, a 401 reply clears them, and other failures put the request back at the
 * head or tail of the deque.
 */
package de.quadavo.ocrdaemon;

import com.mongodb.util.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.langdetect.OptimaizeLangDetector;
import org.apache.tika.language.detect.LanguageResult;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.sax.ContentHandlerDecorator;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Re indexing polling
 */
public class ReIndexPolling implements Runnable {
    /**
     * Shared by all polling threads: while either value is null, run returns before polling the
     * queue, and a 401 reply sets both to null so every thread pauses until they are set again.
     */
    public static String username;
    public static String password;
    /**
     * Work queue of request header maps, taken from the head; 401 and 404 replies put a request
     * back at the head so it is retried next, while 500 replies and exceptions put it at the tail.
     */
    public static ConcurrentLinkedDeque<IdMap<String, Object>> queue = new ConcurrentLinkedDeque<IdMap<String, Object>>();

    /**
     * Static, so each constructor call replaces the context that every thread's next client is
     * built with.
     */
    private static SSLContext sslContext;
    private static HostnameVerifier hostnameVerifier;
    
    /**
     * Used only to tag the log line of the thread that picked up a request.
     */
    private int threadNumber = 0;
    
    /**
     * Sets up the SSL client settings for this polling thread.
     *
     * @param threadNo number of this polling thread
     */
    public ReIndexPolling(int threadNo) {
        threadNumber = threadNo;
        
        try {
            sslContext = SSLContext.getInstance("TLS");
            // No trust managers given: the server certificate is checked against the JVM's trust store
            // (javax.net.ssl.trustStore, else the JDK's cacerts).
            sslContext.init(
                null,
                null,
                new SecureRandom()
            );
            
            // The JDK's own check: the certificate must name the host (or IP address) that is called.
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        } catch (Exception ex) {
            // A failure is only logged; the static fields keep whatever values they held before.
            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while setting up client.", ex);
        }
    }
    
    @Override
    public void run() {
        String id;
        String bucket;
        String tenantId;
        String remoteAddr;
        String remotePort;
        Client client = null;
        
        if(queue.size() > 0) {
            OcrDaemon.LOGGER.log(Level.INFO, "Queue size: " + queue.size());
        }
        
        // return if username or password wasn't given yet, before a request is taken off the queue
        if(username == null || password == null)
            return;

        // poll removes the head element, or returns null when the queue is empty.
        IdMap<String, Object> headers = queue.poll();
        
        // return if there was no request
        if(headers == null)
            return;

        OcrDaemon.LOGGER.log(Level.INFO, "Processing thread: " + threadNumber);
        
        try {            
            // Values are read with toString; bucket falls back to an empty string because it is
            // always sent as a header, while the other four are required.
            id = (headers.get("id") == null) ? null : headers.get("id").toString();
            bucket = (headers.get("bucket") == null) ? "" : headers.get("bucket").toString();
            tenantId = (headers.get("tenantId") == null) ? null : headers.get("tenantId").toString();
            remoteAddr = (headers.get("remoteAddr") == null) ? null : headers.get("remoteAddr").toString();
            remotePort = (headers.get("remotePort") == null) ? null : headers.get("remotePort").toString();
            // A request missing id, tenantId, remoteAddr or remotePort is dropped, since it was
            // already removed from the queue and is not put back.
            if (id == null || tenantId == null || remoteAddr == null || remotePort == null)
                return;

            // A new client is built per request and closed in the outer finally on every exit
            // path.
            client = ClientBuilder.newBuilder()
                    .sslContext(sslContext)
                    .hostnameVerifier(hostnameVerifier)
                    .build();

            Response getResponse = client
                    .register(HttpAuthenticationFeature.basic(username, password))
                    .target("https://" + remoteAddr + ":" + remotePort + "/Dms/rest/reIndex")
                    .request()
                    .header("id", id)
                    .header("bucket", bucket)
                    .header("tenantId", tenantId)
                    .get();
            

            if (getResponse.getStatus() == Response.Status.OK.getStatusCode()) {
                // Collects the parsed text: each characters callback appends its chunk plus the
                // platform line separator, and toString returns the whole text for language
                // detection and as the PUT body.
                final ContentHandlerDecorator contentHandler = new ContentHandlerDecorator() {
                    private String bodyContent = "";

                    @Override
                    public void characters(char[] ch, int start, int length) {
                        // Only callbacks whose backing array holds more than one character are
                        // kept.
                        if (ch.length > 1) {
                            bodyContent += new String(ch, start, length) + System.getProperty("line.separator");
                        }
                    }

                    @Override
                    public String toString() {
                        return bodyContent;
                    }
                };

                Metadata metadata = new Metadata();

                ParseContext parseContext = new ParseContext();

                // OCR always includes English plus OcrDaemon.languages, so "deu" gives "eng+deu";
                // a non-numeric timeout throws inside the outer try and sends the request to the
                // queue tail.
                TesseractOCRConfig tesseractOCRConfig = new TesseractOCRConfig();
                tesseractOCRConfig.setTesseractPath(OcrDaemon.tesseractPath);
                tesseractOCRConfig.setTessdataPath(OcrDaemon.tessdataPath);
                // Tika's own image preprocessing is off; the black-white pass is run separately
                // through ImageProcessing below.
                tesseractOCRConfig.setEnableImageProcessing(0);
                tesseractOCRConfig.setLanguage("eng+" + OcrDaemon.languages);
                tesseractOCRConfig.setTimeout(Integer.parseInt(OcrDaemon.timeout));

                parseContext.set(TesseractOCRConfig.class, tesseractOCRConfig);

                PDFParserConfig pdfParserConfig = new PDFParserConfig();
                // Images embedded in PDF pages are extracted so scanned pages reach the OCR
                // parser.
                pdfParserConfig.setExtractInlineImages(true);

                parseContext.set(PDFParserConfig.class, pdfParserConfig);

                AutoDetectParser autoDetectParser = new AutoDetectParser();
                // Putting the parser into the context lets Tika parse embedded documents with the
                // same AutoDetectParser.
                parseContext.set(Parser.class, autoDetectParser);

                File tmpInputFile = null;
                File tmpImageMagickBlackWhiteOutputDummyFile = null;

                Map<String, String> metadataMap = new HashMap<>();

                InputStream inputStream = null;
                TikaInputStream tikaInputStream = null;

                PDDocument pdDocument = null;

                try {
                    ImageProcessing imageProcessing = new ImageProcessing();

                    OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save input file...");
                    // The body goes to a file because it is read twice: once by PDFBox for the
                    // text check and again by Tika.
                    tmpInputFile = File.createTempFile("ocr", ".tmp");
                    
                    FileUtils.writeByteArrayToFile(tmpInputFile, getResponse.readEntity(byte[].class));

                    boolean pdfWithText = false;

                    // Input that PDFBox cannot load throws, is caught here, and is treated as an
                    // image needing the black-white pass and OCR.
                    try {
                        pdDocument = PDDocument.load(tmpInputFile);
                        String text = imageProcessing.extractAll(pdDocument);
                        // Text counts only if something remains after removing spaces, newlines,
                        // carriage returns and tabs; " \n\t" strips to empty and is not a text
                        // PDF.
                        if (text != null && !text.replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "").isEmpty()) {
                            pdfWithText = true;
                            OcrDaemon.LOGGER.log(Level.INFO, "Text pdf detected...");
                        }
                    } catch (Exception ex) {
                        OcrDaemon.LOGGER.log(Level.INFO, "No text pdf detected...");
                    }

                    if (!pdfWithText) {
                        OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save ImageMagick blackwhite dummy output file...");
                        tmpImageMagickBlackWhiteOutputDummyFile = File.createTempFile("imagemagick", ".tif");

                        OcrDaemon.LOGGER.log(Level.INFO, "Processing BW (ImageMagick)...");
                        // Writes the black-white version of the input into the second temporary
                        // file.
                        imageProcessing.process(tmpInputFile.getPath(), tmpImageMagickBlackWhiteOutputDummyFile.getPath(), "ImageMagick", imageProcessing.blackwhite);

                        // An empty output file means the conversion produced nothing, so the
                        // original input is parsed instead.
                        if (tmpImageMagickBlackWhiteOutputDummyFile.length() > 0) {
                            inputStream = FileUtils.openInputStream(tmpImageMagickBlackWhiteOutputDummyFile);
                        } else {
                            inputStream = FileUtils.openInputStream(tmpInputFile);
                        }
                    } else {
                        inputStream = FileUtils.openInputStream(tmpInputFile);
                    }

                    OcrDaemon.LOGGER.log(Level.INFO, "Parsing text & metadata...");
                    tikaInputStream = TikaInputStream.get(inputStream);
                    
                    autoDetectParser.parse(tikaInputStream, contentHandler, metadata, parseContext);

                    for (String name : metadata.names()) {
                        // Only the first value of each name is taken, and values of 500 or more
                        // characters are left out because the map is sent as an HTTP header; 499
                        // characters are kept, 500 dropped.
                        if (metadata.get(name).length() < 500) {
                            metadataMap.put(name, metadata.get(name));
                        }
                    }
                } catch (Exception ex) {
                    // This return skips requeueing; the finally below still runs, and the outer
                    // finally closes the client.
                    OcrDaemon.LOGGER.log(Level.SEVERE, "Error while parsing text & metadata.", ex);
                    // Nothing is sent back for a document that could not be read.
                    return;
                } finally {
                    // Each resource is closed in its own guarded block so one failing close does
                    // not skip the rest or the temporary file deletion.
                    OcrDaemon.LOGGER.log(Level.INFO, "Close PDDocument...");
                    if (pdDocument != null) {
                        try {
                            pdDocument.close();
                        } catch (Exception ex) {
                            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while closing PDDocument.", ex);
                        }
                    }

                    OcrDaemon.LOGGER.log(Level.INFO, "Close TikaInputStream...");
                    if (tikaInputStream != null) {
                        try {
                            tikaInputStream.close();
                        } catch (IOException ex) {
                            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while closing TikaInputStream.", ex);
                        }
                    }

                    OcrDaemon.LOGGER.log(Level.INFO, "Close InputStream...");
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ex) {
                            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while closing InputStream.", ex);
                        }
                    }

                    OcrDaemon.LOGGER.log(Level.INFO, "Delete ImageMagick blackwhite dummy output file...");
                    if (tmpImageMagickBlackWhiteOutputDummyFile != null) {
                        // Return values of delete are ignored, so a file that cannot be removed
                        // stays behind silently.
                        tmpImageMagickBlackWhiteOutputDummyFile.delete();
                    }

                    OcrDaemon.LOGGER.log(Level.INFO, "Delete input file...");
                    if (tmpInputFile != null) {
                        tmpInputFile.delete();
                    }
                }

                // Maps language code to confidence text; if detection fails it is only logged and
                // the PUT is sent with an empty map.
                Map<String, String> languagesMap = new HashMap<>();

                try {
                    OcrDaemon.LOGGER.log(Level.INFO, "Detecting language...");
                    OptimaizeLangDetector optimaizeLangDetector = new OptimaizeLangDetector();
                    optimaizeLangDetector.loadModels();

                    // Detection runs over the full collected text, the same string later sent as
                    // the body.
                    List<LanguageResult> languageResults = optimaizeLangDetector.detectAll(contentHandler.toString());

                    for (LanguageResult languageResult : languageResults) {
                        languagesMap.put(languageResult.getLanguage(), languageResult.getConfidence().toString());
                    }
                } catch (Exception ex) {
                    OcrDaemon.LOGGER.log(Level.SEVERE, "Error while detecting language.", ex);
                }

                // Extracted text goes as a text/html body, while metadata and languages travel as
                // JSON strings in headers alongside the original id, bucket and tenantId.
                Response putResponse = client
                        .register(HttpAuthenticationFeature.basic(username, password))
                        .target("https://" + remoteAddr + ":" + remotePort + "/Dms/rest/reIndex")
                        .request()
                        .header("id", id)
                        .header("bucket", bucket)
                        .header("tenantId", tenantId)
                        .header("metadata", JSON.serialize(metadataMap))
                        .header("languages", JSON.serialize(languagesMap))
                        .put(Entity.entity(contentHandler.toString(), "text/html"), Response.class);

                // Requeueing follows the GET rules; statuses other than 401, 404 and 500 drop the
                // request.
                if (putResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                    OcrDaemon.LOGGER.log(Level.SEVERE, "Error while connecting to server. (PUT: " + putResponse.getStatus() + ")");

                    // Clearing the credentials stops all threads at the check before polling, and
                    // the request goes back first so it is the next one handled once they are set
                    // again.
                    if (putResponse.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                        username = null;
                        password = null;
                        
                        OcrDaemon.LOGGER.log(Level.INFO, "Processing suspended.");
                        queue.addFirst(headers);
                        OcrDaemon.LOGGER.log(Level.INFO, "Requeued to head.");
                    }
                    
                    // Not found puts the request back at the head, so the next run retries it
                    // right away.
                    if (putResponse.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                        queue.addFirst(headers);
                        OcrDaemon.LOGGER.log(Level.INFO, "Requeued to head.");
                    }

                    // Server errors go to the tail so other waiting requests are handled first.
                    if (putResponse.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
                        queue.addLast(headers);
                        OcrDaemon.LOGGER.log(Level.INFO, "Requeued to tail.");
                    }
                    
                    return;
                }
            } else {
                OcrDaemon.LOGGER.log(Level.SEVERE, "Error while connecting to server. (GET: " + getResponse.getStatus() + ")");

                // Same handling as for the PUT reply: 401 clears credentials and requeues to the
                // head.
                if (getResponse.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                    username = null;
                    password = null;

                    OcrDaemon.LOGGER.log(Level.INFO, "Processing suspended.");
                    queue.addFirst(headers);
                    OcrDaemon.LOGGER.log(Level.INFO, "Requeued to head.");
                }
                
                if (getResponse.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                    queue.addFirst(headers);
                    OcrDaemon.LOGGER.log(Level.INFO, "Requeued to head.");
                }
                
                if (getResponse.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
                    queue.addLast(headers);
                    OcrDaemon.LOGGER.log(Level.INFO, "Requeued to tail.");
                }

                return;
            }
        } catch (Exception ex) {
            // Any exception outside the inner parse block, such as a connection failure, requeues
            // the request at the tail.
            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while processing.", ex);
            
            queue.addLast(headers);
            OcrDaemon.LOGGER.log(Level.INFO, "Reverse added to queue.");
            
            return;
        } finally {
            // Runs on every return above as well, so each request's client is released.
            if (client != null) {
                client.close();
            }
        }
    }
}
