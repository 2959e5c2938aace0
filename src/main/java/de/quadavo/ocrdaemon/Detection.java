/*
 * Extracts text, metadata and languages from an upload with Tika's AutoDetectParser, configured to
 * call Tesseract with the daemon's paths, languages and timeout and to pull inline images out of
 * PDFs. As in the other beans, PDFBox first decides whether the input is a PDF with text; if not,
 * the ImageMagick black-and-white pass runs and its TIFF is parsed instead, falling back to the
 * original bytes when that TIFF is empty. After parsing, short metadata values and the languages
 * the Optimaize detector reports are written to the headers as JSON. A parse failure is rethrown
 * after cleanup; a language failure only leaves that header empty.
 */
package de.quadavo.ocrdaemon;

import com.mongodb.util.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.camel.Body;
import org.apache.camel.Headers;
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

/**
 * Camel bean that does for an upload what ReIndexPolling does for a document fetched from the
 * server: it returns the text as the body and the headers "metadata" and "languages" as JSON.
 */
public class Detection {

    public byte[] detection(@Body byte[] body, @Headers Map<String, Object> headers) throws Exception {
        // Collects the text chunks the parser reports, each followed by the platform line
        // separator; toString hands the collected text to the language detector and to the
        // response body.
        final ContentHandlerDecorator contentHandler = new ContentHandlerDecorator() {
            private String bodyContent = "";

            @Override
            public void characters(char[] ch, int start, int length) {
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

        TesseractOCRConfig tesseractOCRConfig = new TesseractOCRConfig();
        tesseractOCRConfig.setTesseractPath(OcrDaemon.tesseractPath);
        tesseractOCRConfig.setTessdataPath(OcrDaemon.tessdataPath);
        // Zero disables Tika's own image preprocessing before Tesseract runs.
        tesseractOCRConfig.setEnableImageProcessing(0);
        // English is always added: a languages setting of "deu" gives "eng+deu".
        tesseractOCRConfig.setLanguage("eng+" + OcrDaemon.languages);
        // The timeout setting must parse as an integer; otherwise this throws before any temporary
        // file exists.
        tesseractOCRConfig.setTimeout(Integer.parseInt(OcrDaemon.timeout));

        parseContext.set(TesseractOCRConfig.class, tesseractOCRConfig);

        PDFParserConfig pdfParserConfig = new PDFParserConfig();
        // Lets the PDF parser pass embedded page images on for OCR.
        pdfParserConfig.setExtractInlineImages(true);

        parseContext.set(PDFParserConfig.class, pdfParserConfig);

        AutoDetectParser autoDetectParser = new AutoDetectParser();
        // Registering the parser in the context lets embedded documents and images be parsed by it
        // as well.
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
            tmpInputFile = File.createTempFile("ocr", ".tmp");
            FileUtils.writeByteArrayToFile(tmpInputFile, body);

            boolean pdfWithText = false;

            try {
                pdDocument = PDDocument.load(tmpInputFile);
                String text = imageProcessing.extractAll(pdDocument);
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
                imageProcessing.process(tmpInputFile.getPath(), tmpImageMagickBlackWhiteOutputDummyFile.getPath(), "ImageMagick", imageProcessing.blackwhite);

                // An empty TIFF means the ImageMagick pass produced nothing, so the original bytes
                // are parsed instead.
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
                // Values of 500 characters or more are left out of the header: a 499-character
                // title is kept, a 500-character one is dropped.
                if (metadata.get(name).length() < 500) {
                    metadataMap.put(name, metadata.get(name));
                }
            }
        } catch (Exception ex) {
            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while parsing text & metadata.", ex);
            // A document that could not be read gets an error answer, not an empty text.
            throw ex;
        } finally {
            OcrDaemon.LOGGER.log(Level.INFO, "Close PDDocument...");
            if (pdDocument != null) {
                try {
                    pdDocument.close();
                } catch (Exception ex) {
                    OcrDaemon.LOGGER.log(Level.SEVERE, "Error while closing PDDocument.", ex);
                }
            }

            // The Tika stream wraps inputStream, so it is closed first and the raw stream after
            // it.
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
                tmpImageMagickBlackWhiteOutputDummyFile.delete();
            }

            OcrDaemon.LOGGER.log(Level.INFO, "Delete input file...");
            if (tmpInputFile != null) {
                tmpInputFile.delete();
            }
        }

        // Reached only after a successful parse, since the catch above rethrows.
        Map<String, String> languagesMap = new HashMap<>();

        try {
            OcrDaemon.LOGGER.log(Level.INFO, "Detecting language...");
            OptimaizeLangDetector optimaizeLangDetector = new OptimaizeLangDetector();
            // The models are loaded on each call, as the detector is created anew per request.
            optimaizeLangDetector.loadModels();

            List<LanguageResult> languageResults = optimaizeLangDetector.detectAll(contentHandler.toString());

            for (LanguageResult languageResult : languageResults) {
                // Each language code maps to its confidence as text, for example "de" to "HIGH".
                languagesMap.put(languageResult.getLanguage(), languageResult.getConfidence().toString());
            }
        } catch (Exception ex) {
            // A detection failure is only logged; the languages header is then written as an empty
            // JSON object, or with the entries collected before the failure.
            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while detecting language.", ex);
        }

        headers.put("metadata", JSON.serialize(metadataMap));
        headers.put("languages", JSON.serialize(languagesMap));

        // The body becomes the collected text in UTF-8, replacing the uploaded bytes.
        return contentHandler.toString().getBytes(StandardCharsets.UTF_8);
    }
}
