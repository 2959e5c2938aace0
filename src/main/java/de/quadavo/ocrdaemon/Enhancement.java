/*
 * Runs the same text-PDF check as Conversion and, for a scan, four external passes through
 * ImageProcessing: ImageMagick black-and-white then Tesseract, and ImageMagick colour then
 * Tesseract, each Tesseract step reading the TIFF written just before it. The two Tesseract PDFs
 * are then merged into a fresh output file, which is read back as the answer. Six temporary files
 * are created per call and removed, with their ".pdf" siblings, in the finally block; on any error
 * the input bytes are returned unchanged.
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
 * Camel bean that turns a scan (an image, or a PDF without text) into a searchable PDF whose pages
 * keep their colour: a black-and-white pass gives the text, a colour pass gives the page images.
 * A PDF that already has text is returned unchanged.
 */
public class Enhancement {

    /**
     * Returns the text PDF with the page images of the colour PDF. If anything throws, it logs the
     * error and returns the body unchanged.
     */
    public byte[] enhancement(@Body byte[] body, @Headers Map<String, Object> headers) {
        File tmpInputFile = null;
        File tmpImageMagickBlackWhiteOutputDummyFile = null;
        File tmpTesseractBlackWhiteOutputDummyFile = null;
        File tmpImageMagickColorOutputDummyFile = null;
        File tmpTesseractColorOutputDummyFile = null;
        File tmpOutputFile = null;
        PDDocument pdDocument = null;
        // Stays the body when the upload is a text PDF, since no pass then runs.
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
                // A PDF whose text is only spaces, line breaks and tabs counts as a scan; "\r\n
                // \t" reduces to the empty string.
                if (text != null && !text.replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "").isEmpty()) {
                    pdfWithText = true;
                    OcrDaemon.LOGGER.log(Level.INFO, "Text pdf detected...");
                }
            } catch (Exception ex) {
                // Input that PDFBox cannot load, an image for example, is handled as a scan.
                OcrDaemon.LOGGER.log(Level.INFO, "No text pdf detected...");
            }

            if (!pdfWithText) {
                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save ImageMagick blackwhite dummy output file...");
                // All five working files are created before the first pass, so after a failure
                // partway each of them is already known to the finally block for deletion.
                tmpImageMagickBlackWhiteOutputDummyFile = File.createTempFile("imagemagick", ".tif");

                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save Tesseract blackwhite dummy output file...");
                tmpTesseractBlackWhiteOutputDummyFile = File.createTempFile("tesseract", ".pdf");

                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save ImageMagick color dummy output file...");
                tmpImageMagickColorOutputDummyFile = File.createTempFile("imagemagick", ".tif");

                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save Tesseract color dummy output file...");
                tmpTesseractColorOutputDummyFile = File.createTempFile("tesseract", ".pdf");

                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save output file...");
                tmpOutputFile = File.createTempFile("output", ".pdf");

                OcrDaemon.LOGGER.log(Level.INFO, "Processing BW (ImageMagick)...");
                imageProcessing.process(tmpInputFile.getPath(), tmpImageMagickBlackWhiteOutputDummyFile.getPath(), "ImageMagick", imageProcessing.blackwhite);

                OcrDaemon.LOGGER.log(Level.INFO, "Converting BW (Tesseract)...");
                imageProcessing.process(tmpImageMagickBlackWhiteOutputDummyFile.getPath(), tmpTesseractBlackWhiteOutputDummyFile.getPath(), "Tesseract", imageProcessing.pdf);

                OcrDaemon.LOGGER.log(Level.INFO, "Processing Color (ImageMagick)...");
                // The colour pass starts again from the original input, not from the
                // black-and-white TIFF.
                imageProcessing.process(tmpInputFile.getPath(), tmpImageMagickColorOutputDummyFile.getPath(), "ImageMagick", imageProcessing.color);

                OcrDaemon.LOGGER.log(Level.INFO, "Converting Color (Tesseract)...");
                imageProcessing.process(tmpImageMagickColorOutputDummyFile.getPath(), tmpTesseractColorOutputDummyFile.getPath(), "Tesseract", imageProcessing.pdf);

                OcrDaemon.LOGGER.log(Level.INFO, "Merging color images into text pdf...");
                // Both Tesseract results are read from their dummy paths plus ".pdf"; the colour
                // PDF is passed first and the text PDF second, and the result goes to the path of
                // tmpOutputFile itself.
                imageProcessing.merge(tmpTesseractColorOutputDummyFile.getAbsolutePath() + ".pdf", tmpTesseractBlackWhiteOutputDummyFile.getAbsolutePath() + ".pdf", tmpOutputFile.getPath());

                OcrDaemon.LOGGER.log(Level.INFO, "Load output file...");
                // Unlike the Tesseract results, the merged file is read from its own path.
                output = FileUtils.readFileToByteArray(tmpOutputFile);
            }
        } catch (Exception ex) {
            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while enhancing.", ex);
            // The finally block runs before this return and deletes all temporary files.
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
            // Null entries are files not yet created when an earlier step threw.
            for (File file : new File[]{tmpOutputFile, tmpTesseractColorOutputDummyFile, tmpImageMagickColorOutputDummyFile, tmpTesseractBlackWhiteOutputDummyFile, tmpImageMagickBlackWhiteOutputDummyFile, tmpInputFile}) {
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
