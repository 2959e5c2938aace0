/*
 * Wraps the external tools and PDF operations of the OCR pipeline. The constructor builds
 * ImageMagick convert and Tesseract argument lists from OcrDaemon's static configuration, and
 * process runs one of them on an input and output path, appending stderr to a per-tool log and
 * waiting at most ten minutes. extract and extractAll read text back out of a loaded PDFBox
 * document. merge copies the images of one PDF's pages onto the same-named image resources of
 * another PDF's pages and saves the result. The lists read OcrDaemon's static fields when an
 * instance is created, so those fields must be set first.
 */
package de.quadavo.ocrdaemon;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;

/**
 * Instances hold no state beyond the four argument lists, which are public and mutable; process
 * copies whichever list it is given, so running a tool does not change them.
 */
public class ImageProcessing {
    /**
     * Prefix of a convert command line that writes 8-bit LZW-compressed output at 300 dpi,
     * deskewed, despeckled, normalized and sharpened; it is identical to color except for
     * -colorspace gray. The -limit pairs cap ImageMagick's memory, map, pixel area, disk use and
     * open file count.
     */
    public List<String> blackwhite;
    public List<String> color;
    /**
     * Tesseract prefixes that both request PDF output in English plus the configured languages, so
     * languages "deu" gives "-l eng+deu". pdf uses page segmentation mode 1 (automatic, with
     * orientation and script detection); pdfonly uses mode 2, which segments the page without
     * running OCR.
     */
    public List<String> pdf;
    public List<String> pdfonly;
    
    public ImageProcessing() {
        blackwhite = new ArrayList<String>();
        // The executable path is joined with the platform separator, so OcrDaemon.imagemagickPath
        // must name the directory that holds convert.
        blackwhite.add(OcrDaemon.imagemagickPath+System.getProperty("file.separator")+"convert");
        blackwhite.add("-compress");
        blackwhite.add("lzw");
        blackwhite.add("-density");
        blackwhite.add("300");
        blackwhite.add("-alpha");
        blackwhite.add("off");
        blackwhite.add("-depth");
        blackwhite.add("8");
        blackwhite.add("-deskew");
        blackwhite.add("40%");
        blackwhite.add("-define");
        blackwhite.add("deskew:auto-crop:true");
        blackwhite.add("-despeckle");
        blackwhite.add("-colorspace");
        blackwhite.add("gray");
        blackwhite.add("-normalize");
        blackwhite.add("-filter");
        blackwhite.add("triangle");
        blackwhite.add("-sharpen");
        blackwhite.add("0x1");
        blackwhite.add("-limit");
        blackwhite.add("memory");
        blackwhite.add("1024MB");
        blackwhite.add("-limit");
        blackwhite.add("map");
        blackwhite.add("1024MB");
        blackwhite.add("-limit");
        blackwhite.add("area");
        blackwhite.add("2048MB");
        blackwhite.add("-limit");
        blackwhite.add("disk");
        blackwhite.add("500MB");
        blackwhite.add("-limit");
        blackwhite.add("file");
        blackwhite.add("1");
        
        color = new ArrayList<String>();
        color.add(OcrDaemon.imagemagickPath+System.getProperty("file.separator")+"convert");
        color.add("-compress");
        color.add("lzw");
        color.add("-density");
        color.add("300");
        color.add("-alpha");
        color.add("off");
        color.add("-depth");
        color.add("8");
        color.add("-deskew");
        color.add("40%");
        color.add("-define");
        color.add("deskew:auto-crop:true");
        color.add("-despeckle");
        color.add("-normalize");
        color.add("-filter");
        color.add("triangle");
        color.add("-sharpen");
        color.add("0x1");
        color.add("-limit");
        color.add("memory");
        color.add("1024MB");
        color.add("-limit");
        color.add("map");
        color.add("1024MB");
        color.add("-limit");
        color.add("area");
        color.add("2048MB");
        color.add("-limit");
        color.add("disk");
        color.add("500MB");
        color.add("-limit");
        color.add("file");
        color.add("1");
        
        pdf = new ArrayList<String>();
        pdf.add(OcrDaemon.tesseractPath+System.getProperty("file.separator")+"tesseract");
        pdf.add("-l");
        pdf.add("eng+"+OcrDaemon.languages);
        pdf.add("-c");
        pdf.add("tessedit_create_pdf=1");
        pdf.add("-c");
        pdf.add("tessedit_pageseg_mode=1");
        
        pdfonly = new ArrayList<String>();
        pdfonly.add(OcrDaemon.tesseractPath+System.getProperty("file.separator")+"tesseract");
        pdfonly.add("-l");
        pdfonly.add("eng+"+OcrDaemon.languages);
        pdfonly.add("-c");
        pdfonly.add("tessedit_create_pdf=1");
        pdfonly.add("-c");
        pdfonly.add("tessedit_pageseg_mode=2");
    }
    
    /**
     * Replaces the text after the last dot with newFiletype, adding a leading dot when it lacks
     * one. For example "scan.tif" with "pdf" splits into ["scan","tif"], strips ".tif" and gives
     * "scan.pdf"; a name with no dot such as "scan" keeps its whole text, because ".scan" does not
     * match at its end, and also becomes "scan.pdf". Null or empty input returns null.
     */
    public String changeFiletype(String oldFilename, String newFiletype) {
        if (oldFilename == null || oldFilename.isEmpty()) {
            return null;
        }

        //get old file type
        String[] splitOldFilename = oldFilename.split("\\.", -1);
        String oldFileType = splitOldFilename[splitOldFilename.length-1];

        //change filename
        String newFilename = oldFilename.replaceAll(Pattern.quote("."+oldFileType)+"$", "");
        // An empty newFiletype gets no dot, so passing "" just strips the extension.
        if (!newFiletype.startsWith(".") && newFiletype.length() > 0) {
            newFiletype = "."+newFiletype;
        }
        newFilename = newFilename+newFiletype;
        
        return newFilename;
    }
    
    /**
     * Runs one external command made of params followed by inputPath and outputPath, and blocks
     * until it exits or ten minutes pass. name picks the stderr log, so "Tesseract" appends to
     * ocrdaemon_tesseract.log under OcrDaemon.logPath, and only that exact value sets
     * TESSDATA_PREFIX. A completed run returns whatever its exit code; a timeout, interruption or
     * failed wait is logged, the process is destroyed and the exception is rethrown.
     */
    public void process(String inputPath, String outputPath, String name, List<String> params) throws Exception {
        // Copying keeps the shared argument lists from growing by two paths on every call.
        List<String> paramList = new ArrayList<String>(params);
        paramList.add(inputPath);
        paramList.add(outputPath);
        
        ProcessBuilder processBuilder = new ProcessBuilder(paramList);
        if (name.equals("Tesseract")) {
            Map<String, String> environment = processBuilder.environment();
            environment.put("TESSDATA_PREFIX", OcrDaemon.tessdataPath);
        }
        processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(new File(OcrDaemon.logPath+System.getProperty("file.separator")+"ocrdaemon_"+name.toLowerCase()+".log")));
        final Process process = processBuilder.start();
        // waitFor is given no time limit here, so it runs on its own thread and the FutureTask's
        // timed get supplies the ten-minute limit.
        FutureTask<Integer> waitTask = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return process.waitFor();
            }
        });
        Thread waitThread = new Thread(waitTask);
        waitThread.start();
        try {
            waitTask.get(10, TimeUnit.MINUTES);
        }
        catch (InterruptedException ex) {
            // Interrupting the waiter ends its waitFor, and destroy stops the child so it does not
            // outlive the failed call; the interrupt flag is set again because catching
            // InterruptedException cleared it.
            waitThread.interrupt();
            process.destroy();
            Thread.currentThread().interrupt();
            OcrDaemon.LOGGER.log(Level.SEVERE, name+"interrupted.", ex);
            throw ex;
        } catch (ExecutionException ex) {
            waitThread.interrupt();
            process.destroy();
            OcrDaemon.LOGGER.log(Level.SEVERE, name+"error.", ex);
            throw ex;
        } catch (TimeoutException ex) {
            waitThread.interrupt();
            process.destroy();
            OcrDaemon.LOGGER.log(Level.SEVERE, name+"timeout.", ex);
            throw ex;
        }
    }
    
    /**
     * Returns the text of every page using a fresh PDFTextStripper with default settings, so its
     * line separators follow the platform, unlike extract.
     */
    public String extractAll(PDDocument pdDocument) throws Exception {
        return new PDFTextStripper().getText(pdDocument);
    }
    
    /**
     * Returns the text inside one rectangle of one page: page is the zero-based index passed to
     * PDDocument.getPage, and x, y, width and height form the region. Overlapping duplicate text
     * is kept rather than suppressed, so glyphs drawn twice may appear twice.
     */
    public String extract(PDDocument pdDocument, int page, int x, int y, int width, int height) throws Exception {
        PDFTextStripperByArea stripper = new PDFTextStripperByArea();
        stripper.setSuppressDuplicateOverlappingText(false);
        // Extraction trims and joins CRLF line ends, whatever the platform's separator is.
        stripper.setLineSeparator("\r\n");
        stripper.setPageEnd("\r\n");
        Rectangle rectangle = new Rectangle(x, y, width, height);
        // The region name only links addRegion with getTextForRegion; each call registers a single
        // region on a new stripper.
        stripper.addRegion("region", rectangle);
        PDPage pdPage = pdDocument.getPage(page);
        stripper.extractRegions(pdPage);
        return stripper.getTextForRegion("region");
    }
    
    /**
     * For each page index of inputPathFrom, takes that page's images, including those inside form
     * XObjects, and puts them in place of the images with the same resource names on the same page
     * of inputPathTo, then saves to outputPath. inputPathTo must have at least as many pages as
     * inputPathFrom, or getPage fails. Target images whose names have no match keep their content.
     */
    public void merge(final String inputPathFrom, final String inputPathTo, final String outputPath) throws Exception {
        
        File fileFrom = new File(inputPathFrom);
        File fileTo = new File(inputPathTo);
        
        try (PDDocument documentFrom = PDDocument.load(fileFrom);
                PDDocument documentTo = PDDocument.load(fileTo)) {
        
            for (int i = 0; i < documentFrom.getNumberOfPages(); i++) {
                PDPage pageFrom = documentFrom.getPage(i);
                Map<COSName, PDImageXObject> pdImageXObjects = getPDImageXObjectFromResources(pageFrom.getResources());
                PDPage pageTo = documentTo.getPage(i);
                setPDImageXObjectFromResources(pageTo.getResources(), pdImageXObjects);
            }
        
            // Saving happens inside the try block because the copied images still belong to
            // documentFrom, which must stay open until they are written.
            documentTo.save(outputPath);
        }
        
    }
    
    /**
     * Walks the target resources, recursing into form XObjects, and replaces each image whose name
     * is in the map with the source image; it returns the map it received.
     */
    private Map<COSName, PDImageXObject> setPDImageXObjectFromResources(PDResources resources, Map<COSName, PDImageXObject> pdImageXObjects) throws IOException {
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (xObject instanceof PDFormXObject) {
                setPDImageXObjectFromResources(((PDFormXObject) xObject).getResources(), pdImageXObjects);
                continue;
            } else if (xObject instanceof PDImageXObject && pdImageXObjects.containsKey(xObjectName)) {
                resources.put(xObjectName, pdImageXObjects.get(xObjectName));
            }
        }
        return pdImageXObjects;
    }
    
    /**
     * Collects images by resource name, descending into form XObjects. Nested results are merged
     * with putAll and direct images with put into one flat map, so a name used in more than one
     * place keeps whichever image was added last.
     */
    private Map<COSName, PDImageXObject> getPDImageXObjectFromResources(PDResources resources) throws IOException {
        Map<COSName, PDImageXObject> pdImageXObjects = new HashMap<COSName, PDImageXObject>();
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (xObject instanceof PDFormXObject) {
                pdImageXObjects.putAll(getPDImageXObjectFromResources(((PDFormXObject) xObject).getResources()));
                continue;
            } else if (xObject instanceof PDImageXObject) {
                pdImageXObjects.put(xObjectName, (PDImageXObject) xObject);
            }
        }
        return pdImageXObjects;
    }
}
