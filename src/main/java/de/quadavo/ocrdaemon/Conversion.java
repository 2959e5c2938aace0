/*
 * Writes the uploaded bytes to a temporary file and uses PDFBox to decide whether they form a PDF
 * that already carries text. Only when they do not, it runs two external passes through
 * ImageProcessing: an ImageMagick black-and-white step into a TIFF, then a Tesseract step whose
 * PDF becomes the answer. Every temporary file is created per call and removed in the finally
 * block, which also closes the PDFBox document. Any failure yields the input bytes, so the caller
 * always gets a body back.
 */
package de.quadavo.ocrdaemon;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Camel bean that turns a scan (an image, or a PDF without text) into a searchable PDF: the page
 * images with the recognised text under them. A PDF that already has text is returned unchanged.
 */
public class Conversion {

    /**
     * Returns the PDF that Tesseract writes. If anything throws, it logs the error and returns the
     * body unchanged.
     */
    public byte[] conversion(@Body byte[] body, @Headers Map<String, Object> headers) {
        File tmpInputFile = null;
        File tmpImageMagickBlackWhiteOutputDummyFile = null;
        File tmpTesseractBlackWhiteOutputDummyFile = null;
        PDDocument pdDocument = null;
        // Starts as the body so that a text PDF, for which no pass runs, is returned as it came.
        byte[] output = body;

        try {
            ImageProcessing imageProcessing = new ImageProcessing();

            OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save input file...");
            tmpInputFile = File.createTempFile("ocr", ".tmp");
            FileUtils.writeByteArrayToFile(tmpInputFile, body);

            boolean pdfWithText = false;
            try {
                pdDocument = PDDocument.load(tmpInputFile);

                String text = imageProcessing.extractAll(pdDocument);
                // Spaces, line feeds, carriage returns and tabs are removed before the emptiness
                // test, so a PDF whose text layer holds only such characters, say " \n\t", still
                // counts as a scan and is converted.
                if (text != null && !text.replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "").isEmpty()) {
                    pdfWithText = true;
                    OcrDaemon.LOGGER.log(Level.INFO, "Text pdf detected...");
                }
            } catch (Exception ex) {
                // Input that PDFBox cannot load, such as an image, lands here and is then treated
                // as a scan.
                OcrDaemon.LOGGER.log(Level.INFO, "No text pdf detected...");
            }

            if (!pdfWithText) {
                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save ImageMagick blackwhite dummy output file...");
                tmpImageMagickBlackWhiteOutputDummyFile = File.createTempFile("imagemagick", ".tif");

                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save Tesseract blackwhite dummy output file...");
                tmpTesseractBlackWhiteOutputDummyFile = File.createTempFile("tesseract", ".pdf");

                OcrDaemon.LOGGER.log(Level.INFO, "Processing BW (ImageMagick)...");
                imageProcessing.process(tmpInputFile.getPath(), tmpImageMagickBlackWhiteOutputDummyFile.getPath(), "ImageMagick", imageProcessing.blackwhite);

                OcrDaemon.LOGGER.log(Level.INFO, "Converting (Tesseract)...");
                // The Tesseract pass reads the black-and-white TIFF, not the original input, so
                // these two calls must run in this order.
                imageProcessing.process(tmpImageMagickBlackWhiteOutputDummyFile.getPath(), tmpTesseractBlackWhiteOutputDummyFile.getPath(), "Tesseract", imageProcessing.pdf);

                OcrDaemon.LOGGER.log(Level.INFO, "Load output file...");
                output = FileUtils.readFileToByteArray(new File(tmpTesseractBlackWhiteOutputDummyFile.getAbsolutePath() + ".pdf"));
            }
        } catch (Exception ex) {
            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while converting.", ex);
            // The finally block still runs before this return, so the temporary files are removed
            // on failure too.
            return body;
        } finally {
            OcrDaemon.LOGGER.log(Level.INFO, "Close PDDocument...");
            if (pdDocument != null) {
                try {
                    pdDocument.close();
                } catch (Exception ex) {
                    OcrDaemon.LOGGER.log(Level.SEVERE, "Error while closing PDDocument.", ex);
                }
            }

            OcrDaemon.LOGGER.log(Level.INFO, "Delete temporary files...");
            // Files not yet created when an earlier step threw are still null here, hence the null
            // check.
            for (File file : new File[]{tmpTesseractBlackWhiteOutputDummyFile, tmpImageMagickBlackWhiteOutputDummyFile, tmpInputFile}) {
                if (file != null && file.exists()) {
                    file.delete();
                    // Tesseract writes its PDF to the dummy path plus ".pdf".
                    new File(file.getAbsolutePath() + ".pdf").delete();
                }
            }
        }

        return output;
    }
}
