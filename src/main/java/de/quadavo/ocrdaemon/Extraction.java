/*
 * Reads named regions out of a PDF and writes the found values into message headers, handing the
 * body bytes back unchanged. The body goes to a temp file and is probed with PDFBox. If it holds
 * no visible text, ImageProcessing runs ImageMagick and then Tesseract to produce a searchable PDF
 * that takes its place. Each entry of the extractsSet header gives a class, per-locale labels and
 * two regions with regexes. Its match either updates a same-class, same-label entry of
 * attributesSet or is appended to it. Both results go back as JSON headers, and the finally block
 * removes the temp files.
 */
package de.quadavo.ocrdaemon;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bson.types.Decimal128;

public class Extraction {

    /**
     * Both inputs arrive as JSON text in headers; a missing header becomes an empty list, so with
     * no extractsSet the call still sets attributes to an empty object. On any exception the
     * attributes header is not written, attributesSet keeps its input text, and the same body is
     * returned, so failure shows only in the headers and the log.
     */
    public byte[] extraction(@Body byte[] body, @Headers Map<String, Object> headers) {
        BasicDBList extractsSet = (headers.get("extractsSet") == null) ? new BasicDBList() : (BasicDBList) JSON.parse(headers.get("extractsSet").toString());
        BasicDBList attributesSet = (headers.get("attributesSet") == null) ? new BasicDBList() : (BasicDBList) JSON.parse(headers.get("attributesSet").toString());
        File tmpInputFile = null;
        File tmpImageMagickBlackWhiteOutputDummyFile = null;
        File tmpTesseractBlackWhiteOutputDummyFile = null;
        File tmpOutputFile = null;
        PDDocument pdDocument = null;

        try {
            ImageProcessing imageProcessing = new ImageProcessing();

            OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save input file...");
            tmpInputFile = File.createTempFile("ocr", ".tmp");
            FileUtils.writeByteArrayToFile(tmpInputFile, body);

            // A load failure and a text made only of spaces, tabs and line breaks both count as no
            // text and send the file through OCR.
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

            // ImageMagick first writes a black-and-white TIFF, which Tesseract then reads to write
            // a PDF, so the two calls must stay in this order.
            if (!pdfWithText) {
                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save ImageMagick blackwhite dummy output file...");
                // The empty temp files give each run its own output names; the finally block
                // deletes them.
                tmpImageMagickBlackWhiteOutputDummyFile = File.createTempFile("imagemagick", ".tif");

                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save Tesseract blackwhite dummy output file...");
                tmpTesseractBlackWhiteOutputDummyFile = File.createTempFile("tesseract", ".pdf");

                OcrDaemon.LOGGER.log(Level.INFO, "Processing Color (ImageMagick)...");
                imageProcessing.process(tmpInputFile.getPath(), tmpImageMagickBlackWhiteOutputDummyFile.getPath(), "ImageMagick", imageProcessing.blackwhite);

                OcrDaemon.LOGGER.log(Level.INFO, "Converting (Tesseract)...");
                imageProcessing.process(tmpImageMagickBlackWhiteOutputDummyFile.getPath(), tmpTesseractBlackWhiteOutputDummyFile.getPath(), "Tesseract", imageProcessing.pdf);

                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily load output file...");
                // Tesseract's result is read from the reserved name with .pdf appended, not from
                // the reserved file itself, which is why cleanup deletes both names.
                File inputFile = new File(tmpTesseractBlackWhiteOutputDummyFile.getAbsolutePath() + ".pdf");
                // A PDF without text was loaded by the probe; it is closed before the OCR output takes its place.
                if (pdDocument != null) {
                    pdDocument.close();
                }
                pdDocument = PDDocument.load(inputFile);
            }

            BasicDBObject attributes = new BasicDBObject();

            // Extracts run in list order, and an attribute appended by one extract can be matched
            // and overwritten by a later extract with the same class and labels.
            for (Object extractObject : extractsSet) {
                BasicDBObject extract = (BasicDBObject) extractObject;
                // Defaults: class String, regex .*, date format dd.MM.yyyy and a comma for the key
                // "seperator". Numeric fields are cast to int, so they must arrive as JSON
                // integers; a fractional value throws ClassCastException and aborts the whole call
                // through the outer catch.
                String extractClass = (extract.get("class") == null) ? "String" : extract.get("class").toString();
                BasicDBObject extractI18n = (BasicDBObject) extract.get("i18n");
                int extractPage = (extract.get("page") == null) ? 0 : (int) extract.get("page");
                int extractX = (extract.get("x") == null) ? 0 : (int) extract.get("x");
                int extractY = (extract.get("y") == null) ? 0 : (int) extract.get("y");
                int extractWidth = (extract.get("width") == null) ? 0 : (int) extract.get("width");
                int extractHeight = (extract.get("height") == null) ? 0 : (int) extract.get("height");
                String extractRegex = (extract.get("regex") == null) ? ".*" : extract.get("regex").toString();
                String extractFormat = (extract.get("format") == null) ? "dd.MM.yyyy" : extract.get("format").toString();
                String extractSeparator = (extract.get("seperator") == null) ? "," : extract.get("seperator").toString();
                int extractPageWorkflow = (extract.get("pageWorkflow") == null) ? 0 : (int) extract.get("pageWorkflow");
                int extractXWorkflow = (extract.get("xWorkflow") == null) ? 0 : (int) extract.get("xWorkflow");
                int extractYWorkflow = (extract.get("yWorkflow") == null) ? 0 : (int) extract.get("yWorkflow");
                int extractWidthWorkflow = (extract.get("widthWorkflow") == null) ? 0 : (int) extract.get("widthWorkflow");
                int extractHeightWorkflow = (extract.get("heightWorkflow") == null) ? 0 : (int) extract.get("heightWorkflow");
                String extractRegexWorkflow = (extract.get("regexWorkflow") == null) ? ".*" : extract.get("regexWorkflow").toString();

                String extractText = imageProcessing.extract(pdDocument, extractPage, extractX, extractY, extractWidth, extractHeight);
                // DOTALL lets the pattern span line breaks, so the default .* takes the whole
                // region text.
                Pattern extractPattern = Pattern.compile(extractRegex, Pattern.DOTALL);
                Matcher extractMatcher = extractPattern.matcher(extractText);
                String extractValue = "";
                // Only the first match is used. Example: region text "12,50\r\nEUR\r\n" yields
                // "12,50 EUR", because the trailing CRLF is cut first and the inner CRLF then
                // becomes a space.
                if (extractMatcher.find()) {
                    extractValue = extractMatcher.group();
                    extractValue = extractValue.replaceAll("\\r\\n$", "").replaceAll("\\r\\n", " ");
                }

                // A value that is empty or only spaces skips the extract entirely: no workflow
                // region is read and neither output is touched.
                if (extractValue != null && !extractValue.replaceAll(" ", "").isEmpty()) {
                    // The workflow region is read the same way, but its value stays null when
                    // nothing matches; it is stored only on newly created SelectOption attributes.
                    String extractTextWorkflow = imageProcessing.extract(pdDocument, extractPageWorkflow, extractXWorkflow, extractYWorkflow, extractWidthWorkflow, extractHeightWorkflow);
                    Pattern extractPatternWorkflow = Pattern.compile(extractRegexWorkflow, Pattern.DOTALL);
                    Matcher extractMatcherWorkflow = extractPatternWorkflow.matcher(extractTextWorkflow);
                    String extractValueWorkflow = null;
                    if (extractMatcherWorkflow.find()) {
                        extractValueWorkflow = extractMatcherWorkflow.group();
                        extractValueWorkflow = extractValueWorkflow.replaceAll("\\r\\n$", "").replaceAll("\\r\\n", " ");
                    }

                    // Only the first i18n value is used as the key in the flat attributes map. For
                    // example, with {de: Betrag, en: Amount} the raw string lands under Betrag,
                    // and a later extract with the same label overwrites it.
                    for (Iterator iterator = extractI18n.values().iterator(); iterator.hasNext();) {
                        Object i18nObject = iterator.next();
                        attributes.put(i18nObject.toString(), extractValue);
                        break;
                    }

                    boolean found = false;

                    // An attribute matches when its class equals the extract's and every locale of
                    // the extract's i18n is present with an equal label. Extra locales on the
                    // attribute are allowed, and an empty extract i18n matches any attribute of
                    // its class. Only the first match is updated.
                    for (Object attributeObject : attributesSet) {
                        BasicDBObject attribute = (BasicDBObject) attributeObject;

                        // Each attributesSet entry is expected to carry both class and i18n.
                        String attributeClass = attribute.get("class").toString();
                        BasicDBObject attributeI18n = (BasicDBObject) attribute.get("i18n");

                        int count = 0;

                        for (String locale : extractI18n.keySet()) {
                            if (attributeI18n.containsField(locale) && extractI18n.get(locale).equals(attributeI18n.get(locale))) {
                                count++;
                            }
                        }

                        // Conversion follows the class; a class not listed here leaves the value
                        // untouched yet still counts as found.
                        if (extractClass.equals(attributeClass) && count == extractI18n.size()) {
                            if (extractClass.equals("String")) {
                                attribute.put("value", extractValue);
                            } else if (extractClass.equals("Boolean")) {
                                // Only true or 1, ignoring case, give true; any other text, such
                                // as yes, gives false.
                                attribute.put("value", extractValue.equalsIgnoreCase("true") || extractValue.equalsIgnoreCase("1"));
                            } else if (extractClass.equals("Date")) {
                                // Text that does not fit the format throws ParseException, which
                                // abandons all remaining extracts.
                                attribute.put("value", new SimpleDateFormat(extractFormat).parse(extractValue));
                            } else if (extractClass.equals("Decimal128")) {
                                // The first character of the separator is the decimal mark, and
                                // the other of comma and dot groups digits. Example with ",":
                                // "1.234,56 EUR" loses its spaces to "1.234,56EUR", parsing stops
                                // at E and returns 1234.56, and that number's string builds the
                                // BigDecimal. Text with no leading number throws ParseException.
                                DecimalFormat decimalFormat = new DecimalFormat();
                                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

                                decimalFormatSymbols.setDecimalSeparator(extractSeparator.charAt(0));

                                if (extractSeparator.equals(",")) {
                                    decimalFormatSymbols.setGroupingSeparator('.');
                                } else {
                                    decimalFormatSymbols.setGroupingSeparator(',');
                                }

                                decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
                                // Wraps the parsed BigDecimal as a BSON Decimal128.
                                attribute.put("value", new Decimal128(new BigDecimal(decimalFormat.parse(extractValue.replaceAll(" ", "")).toString())));
                            } else if (extractClass.equals("BigDecimal")) {
                                // Same parsing as the Decimal128 branch, but the value is kept as
                                // a plain BigDecimal.
                                DecimalFormat decimalFormat = new DecimalFormat();
                                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

                                decimalFormatSymbols.setDecimalSeparator(extractSeparator.charAt(0));

                                if (extractSeparator.equals(",")) {
                                    decimalFormatSymbols.setGroupingSeparator('.');
                                } else {
                                    decimalFormatSymbols.setGroupingSeparator(',');
                                }

                                decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
                                attribute.put("value", new BigDecimal(decimalFormat.parse(extractValue.replaceAll(" ", "")).toString()));
                            } else if (extractClass.equals("SelectOption")) {
                                // An existing SelectOption only gets its chosen option replaced;
                                // its selectItems are left as they were.
                                BasicDBObject option = new BasicDBObject();
                                option.put("option", extractValue);
                                attribute.put("value", option);
                            }

                            found = true;
                            break;
                        }
                    }

                    // With no match, a new attribute is built from the extract's i18n and class
                    // and appended, using the same conversions.
                    if (!found) {
                        BasicDBObject attribute = new BasicDBObject();
                        attribute.put("i18n", extractI18n);
                        attribute.put("class", extractClass);
                        if (extractClass.equals("String")) {
                            attribute.put("value", extractValue);
                        } else if (extractClass.equals("Boolean")) {
                            attribute.put("value", extractValue.equalsIgnoreCase("true") || extractValue.equalsIgnoreCase("1"));
                        } else if (extractClass.equals("Date")) {
                            attribute.put("value", new SimpleDateFormat(extractFormat).parse(extractValue));
                        } else if (extractClass.equals("Decimal128")) {
                            DecimalFormat decimalFormat = new DecimalFormat();
                            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

                            decimalFormatSymbols.setDecimalSeparator(extractSeparator.charAt(0));

                            if (extractSeparator.equals(",")) {
                                decimalFormatSymbols.setGroupingSeparator('.');
                            } else {
                                decimalFormatSymbols.setGroupingSeparator(',');
                            }

                            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
                            attribute.put("value", new Decimal128(new BigDecimal(decimalFormat.parse(extractValue.replaceAll(" ", "")).toString())));
                        } else if (extractClass.equals("BigDecimal")) {
                            DecimalFormat decimalFormat = new DecimalFormat();
                            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

                            decimalFormatSymbols.setDecimalSeparator(extractSeparator.charAt(0));

                            if (extractSeparator.equals(",")) {
                                decimalFormatSymbols.setGroupingSeparator('.');
                            } else {
                                decimalFormatSymbols.setGroupingSeparator(',');
                            }

                            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
                            attribute.put("value", new BigDecimal(decimalFormat.parse(extractValue.replaceAll(" ", "")).toString()));
                        } else if (extractClass.equals("SelectOption")) {
                            // A new SelectOption starts with a one-item selectItems list holding
                            // the same option object, plus the raw workflow match, which may be
                            // null.
                            BasicDBObject option = new BasicDBObject();
                            option.put("option", extractValue);
                            attribute.put("value", option);
                            BasicDBList selectItems = new BasicDBList();
                            selectItems.add(option);
                            attribute.put("selectItems", selectItems);
                            attribute.put("selectItemsWorkflow", extractValueWorkflow);
                        }

                        attributesSet.add(attribute);
                    }
                }
            }

            // Written only after every extract succeeds. attributes maps labels to raw strings,
            // and attributesSet holds the updated list with typed values.
            headers.put("attributes", JSON.serialize(attributes));
            headers.put("attributesSet", JSON.serialize(attributesSet));
        } catch (Exception ex) {
            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while extracting.", ex);
            return body;
        } finally {
            // Cleanup runs on success and failure alike, closing the document before deleting the
            // files.
            OcrDaemon.LOGGER.log(Level.INFO, "Close PDDocument...");
            try {
                pdDocument.close();
            } catch (Exception ex) {
                OcrDaemon.LOGGER.log(Level.SEVERE, "Error while closing PDDocument.", ex);
            }

            OcrDaemon.LOGGER.log(Level.INFO, "Delete output file...");
            if (tmpOutputFile != null && tmpOutputFile.exists()) {
                tmpOutputFile.delete();
            }

            OcrDaemon.LOGGER.log(Level.INFO, "Delete Tesseract blackwhite dummy output file...");
            // Both the reserved Tesseract name and its .pdf sibling are removed.
            if (tmpTesseractBlackWhiteOutputDummyFile != null && tmpTesseractBlackWhiteOutputDummyFile.exists()) {
                tmpTesseractBlackWhiteOutputDummyFile.delete();

                tmpTesseractBlackWhiteOutputDummyFile = new File(tmpTesseractBlackWhiteOutputDummyFile.getAbsolutePath() + ".pdf");
                if (tmpTesseractBlackWhiteOutputDummyFile != null && tmpTesseractBlackWhiteOutputDummyFile.exists()) {
                    tmpTesseractBlackWhiteOutputDummyFile.delete();
                }
            }

            OcrDaemon.LOGGER.log(Level.INFO, "Delete ImageMagick blackwhite dummy output file...");
            if (tmpImageMagickBlackWhiteOutputDummyFile != null && tmpImageMagickBlackWhiteOutputDummyFile.exists()) {
                tmpImageMagickBlackWhiteOutputDummyFile.delete();
            }

            OcrDaemon.LOGGER.log(Level.INFO, "Delete input file...");
            if (tmpInputFile != null && tmpInputFile.exists()) {
                tmpInputFile.delete();
            }
        }

        // The body passes through unchanged; results travel only in the headers.
        return body;
    }
}
