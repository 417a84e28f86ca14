/*
 * Turns an issue's pages into plain-text files stored in a verticalsText folder under the issue
 * directory. The entry method reads issue.xml, walks each vertical element in order and passes its
 * id and one-based position to a chain of extractors: paragraphs from vertical_text.xml, then one
 * page of each PDF in shared_assets, then a lone PDF in the vertical's assets folder, then sliced
 * PDFs matched through vertical.xml. Fallback happens only on an empty vertical_text.xml, a
 * missing shared_assets folder, or an assets folder whose entry count is not one. All writers
 * share one folder and one name pattern ending in a millisecond timestamp.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static methods and constants, so no state is kept between calls and each call
 * re-reads the XML files it needs from disk.
 */
public class UnzipPdfData {
    private static final String LOG_TAG = UnzipPdfData.class.getSimpleName();
    /**
     * Joins the fields of every output file name written here; the same literal sits between
     * vertical id, position data, index and timestamp in all four writing paths.
     */
    public static final String regExSeparation = "m@g+";

    public static void UnzipPdfData(Context context, String issueHttpPath) {
        // Precondition: issueHttpPath must contain at least one "/", because lastIndexOf returns
        // -1 otherwise and substring(0, -1) throws StringIndexOutOfBoundsException, which is not
        // caught here.
        String cacheTextsStoreDirPath = issueHttpPath.substring(0, issueHttpPath.lastIndexOf("/"));
        // Takes the last segment of the parent directory. Example: for "/data/files/cache/42" the
        // parent is "/data/files/cache" and cacheString is "cache", so nothing is extracted; for
        // "/data/files/issues/42" it is "issues" and extraction goes ahead.
        String cacheString = cacheTextsStoreDirPath.substring(cacheTextsStoreDirPath.lastIndexOf("/") + 1, cacheTextsStoreDirPath.length());

        // Issues stored directly under a directory named exactly "cache" are skipped; the
        // comparison is case-sensitive, so a parent named "Cache" still goes ahead.
        if (!cacheString.equals("cache")) {
            // issue.xml sits directly in the issue directory; when it is absent the method returns
            // without creating verticalsText.
            File issueIndexXmlFile = new File(issueHttpPath, "issue.xml");
            if (issueIndexXmlFile.exists()) {
                try {
                    DocumentBuilderFactory mDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder mDocumentBuilder = mDocumentBuilderFactory.newDocumentBuilder();
                    Document mDocument = mDocumentBuilder.parse(issueIndexXmlFile);
                    // Only the first verticals element is used, and getElementsByTagName searches
                    // the whole document, so a verticals element nested anywhere counts.
                    NodeList mNodeListVerticals = mDocument.getElementsByTagName("verticals");
                    if (mNodeListVerticals != null) {
                        if (mNodeListVerticals.getLength() > 0) {
                            Element mElementVerticals = (Element) mNodeListVerticals.item(0);
                            // vertical elements are collected among all descendants of that
                            // element in document order, which fixes the page numbering below.
                            NodeList mNodeListVertical = mElementVerticals.getElementsByTagName("vertical");
                            if (mNodeListVertical != null) {
                                if (mNodeListVertical.getLength() > 0) {
                                    for (int i = 0; i < mNodeListVertical.getLength(); i++) {
                                        Element mElementVertical = (Element) mNodeListVertical.item(i);
                                        // The link attribute is the vertical id: it names the
                                        // folder under verticals that the extractors read and
                                        // leads every output file name for this vertical.
                                        String verticalId = mElementVertical.getAttribute("link");
                                        // Positions are one-based, so the first vertical gets 1.
                                        // The shared-PDF path uses this number as a page number,
                                        // which PDFTextStripper also counts from 1, and every
                                        // output name embeds it.
                                        int page = i + 1;
                                        extractTextForNative(context, issueHttpPath, verticalId, page);
                                    }
                                }
                            }
                        }
                    }
                } catch (ParserConfigurationException e) {
                    // Only failures building the parser or reading issue.xml land in these
                    // catches; parse and read errors of a single vertical's files are caught
                    // inside the extractors, so they do not end this loop.
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String isSearchEnabled(String issueHttpPath) {
        File issueIndexXmlFile = new File(issueHttpPath, "issue.xml");
        String isSearchEnabled = null;
        if (issueIndexXmlFile.exists()) {
            try {
                DocumentBuilderFactory mDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder mDocumentBuilder = mDocumentBuilderFactory.newDocumentBuilder();
                Document mDocument = mDocumentBuilder.parse(issueIndexXmlFile);
                NodeList mNodeListIssue = mDocument.getElementsByTagName("issue");
                if (mNodeListIssue != null) {
                    if (mNodeListIssue.getLength() > 0) {
                        // Each pass overwrites the value, so with several issue elements the last
                        // one wins.
                        for (int j = 0; j < mNodeListIssue.getLength(); j++) {
                            Element mElementIssueItem = (Element) mNodeListIssue.item(j);
                            isSearchEnabled = mElementIssueItem.getAttribute("search-enable");
                        }
                    }
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // null when issue.xml is missing, cannot be parsed or has no issue element; an empty
        // string when the last issue element lacks search-enable, since DOM getAttribute returns
        // "" for an absent attribute.
        return isSearchEnabled;
    }

    /**
     * Writes one text file per paragraph of vertical_text.xml, named with the block's horizontal
     * edges and the paragraph's vertical spacing. When the file exists but its vertical_text
     * element has no child nodes it hands over to the shared-PDF path; when the file does not
     * exist nothing is written and no fallback is tried.
     */
    private static void extractTextForNative(Context context, String issueHttpPath, String verticalId, int verticalIndex) {
        // Check for native vertical
        File verticalTextXmlFile = new File(issueHttpPath, "verticals" + File.separator + verticalId + File.separator + "vertical_text.xml");
        if (verticalTextXmlFile.exists()) {
            // check for vertical text xml have content in it or not
            if (checkVerticalTextXmlExists(verticalTextXmlFile)) {
                try {
                    DocumentBuilderFactory verticalTextXmlDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder verticalTextXmlDocumentBuilder = verticalTextXmlDocumentBuilderFactory.newDocumentBuilder();
                    Document verticalTextXmlDocument = verticalTextXmlDocumentBuilder.parse(verticalTextXmlFile);
                    // All block elements anywhere in the document are visited in document order.
                    NodeList verticalTextXmlBlockElement = verticalTextXmlDocument.getElementsByTagName("block");
                    if (verticalTextXmlBlockElement != null) {
                        if (verticalTextXmlBlockElement.getLength() > 0) {
                            for (int blockIndex = 0; blockIndex < verticalTextXmlBlockElement.getLength(); blockIndex++) {
                                Element blockItem = (Element) verticalTextXmlBlockElement.item(blockIndex);
                                // hasAttribute passes for any attribute at all, so a block with
                                // attributes but no pixel reaches the split with an empty string;
                                // the parse or index that follows throws and is caught below,
                                // ending this vertical.
                                if (hasAttribute(blockItem)) {
                                    String blockPixel = blockItem.getAttribute("pixel");
                                    if (blockPixel != null) {
                                        // Extract vertical text
                                        NodeList paragraphElement = blockItem.getElementsByTagName("p");
                                        if (paragraphElement != null) {
                                            if (paragraphElement.getLength() > 0) {
                                                // Each p inside the block becomes its own file; p
                                                // elements are gathered among all descendants of the
                                                // block, not only direct children.
                                                for (int pIndex = 0; pIndex < paragraphElement.getLength(); pIndex++) {
                                                    Element pItem = (Element) paragraphElement.item(pIndex);
                                                    // The block's first paragraph is read on every pass
                                                    // because top space is measured from it, so every
                                                    // paragraph of one block carries the same TopSpace.
                                                    Element pItemForProvidingTopSpace = (Element) paragraphElement.item(0);
                                                    // When either this paragraph or the first one has no
                                                    // attributes, the else branch writes the text with
                                                    // zeros in place of the three spacing numbers.
                                                    if (hasAttribute(pItem) && hasAttribute(pItemForProvidingTopSpace)) {
                                                        String pPixel = pItem.getAttribute("pixel");
                                                        String pPixelForTopSpace = pItemForProvidingTopSpace.getAttribute("pixel");
                                                        if (pPixel != null && pPixelForTopSpace != null) {
                                                            // The output folder is checked and created on each
                                                            // paragraph; if mkdirs fails the paragraph is passed
                                                            // over without a file and the loop moves on.
                                                            File verticalsTextDirPath = new File(issueHttpPath + File.separator + "verticalsText");
                                                            boolean isVerticalsTextDirAvailable = true;
                                                            if (!verticalsTextDirPath.exists()) {
                                                                isVerticalsTextDirAvailable = verticalsTextDirPath.mkdirs();
                                                            }
                                                            if (isVerticalsTextDirAvailable) {
                                                                // Read once per paragraph and written as the last
                                                                // field of the name, just before the .txt suffix.
                                                                long timeStamp = System.currentTimeMillis();
                                                                // Split pixel
                                                                String[] splitedBlockPixel = blockPixel.split("\\s+"); // 0:X1, 1:Y1, 2:X2, 3:Y2
                                                                String[] splitedPPixel = pPixel.split("\\s+"); // 0:X1, 1:Y1
                                                                String[] splitedPPixelForTopSpace = pPixelForTopSpace.split("\\s+");
                                                                // Distance from the block's top edge to the first
                                                                // paragraph's top. Example: block pixel "10 100 300
                                                                // 500" and first p pixel "12 120" give 120 - 100 =
                                                                // 20.
                                                                int TopSpace = Integer.parseInt(splitedPPixelForTopSpace[1]) - Integer.parseInt(splitedBlockPixel[1]);
                                                                int bottomSpace;
                                                                // The last paragraph of the block measures its
                                                                // bottom space against the block's bottom edge;
                                                                // every other paragraph measures to the top of the
                                                                // next one.
                                                                if (pIndex == (paragraphElement.getLength() - 1)) {
                                                                    // The two branches together take the absolute
                                                                    // difference between block Y2 and this paragraph's
                                                                    // Y1, then add TopSpace. Example: Y2 500 and Y1 450
                                                                    // give 50 + 20 = 70; with Y1 520 it is 20 + 20 = 40.
                                                                    if (Integer.parseInt(splitedBlockPixel[3]) > Integer.parseInt(splitedPPixel[1])) {
                                                                        bottomSpace = Integer.parseInt(splitedBlockPixel[3]) - Integer.parseInt(splitedPPixel[1]);
                                                                        bottomSpace = bottomSpace + TopSpace;
                                                                    } else {
                                                                        bottomSpace = Integer.parseInt(splitedPPixel[1]) - Integer.parseInt(splitedBlockPixel[3]);
                                                                        bottomSpace = bottomSpace + TopSpace;
                                                                    }
                                                                } else {
                                                                    // Next paragraph in the same block; pIndex + 1 is in
                                                                    // range because this branch runs only when pIndex is
                                                                    // not the last index.
                                                                    Element btmPItem = (Element) paragraphElement.item(pIndex + 1);
                                                                    if (hasAttribute(btmPItem)) {
                                                                        String btmMPPixel = btmPItem.getAttribute("pixel");
                                                                        if (btmMPPixel != null) {
                                                                            String[] splitedBtmMPPixel = btmMPPixel.split("\\s+");
                                                                            // Gap between consecutive paragraph tops, with no
                                                                            // TopSpace added. Example: this p at Y1 120 and the
                                                                            // next at 200 give 80; a next paragraph placed
                                                                            // higher gives a negative number, which goes into
                                                                            // the name as is, such as "--15".
                                                                            bottomSpace = Integer.parseInt(splitedBtmMPPixel[1]) - Integer.parseInt(splitedPPixel[1]);
                                                                        } else {
                                                                            bottomSpace = 0;
                                                                        }
                                                                    } else {
                                                                        // A next paragraph without any attribute leaves the
                                                                        // bottom space at 0.
                                                                        bottomSpace = 0;
                                                                    }
                                                                }
                                                                // Name layout: vertical id, then "p:" with block X1,
                                                                // block X2, paragraph Y1, TopSpace and bottom space
                                                                // joined by "-", then the one-based vertical index
                                                                // and the timestamp, each group separated by
                                                                // regExSeparation. Example: id v7, block "10 100 300
                                                                // 500", p "12 120", next p at 200, index 3 give v7 +
                                                                // sep + "p:10-300-120-20-80" + sep + "3" + sep +
                                                                // timestamp + ".txt".
                                                                File verticalTextStoringFile = new File(verticalsTextDirPath, verticalId + regExSeparation + "p:" + splitedBlockPixel[0] + "-" + splitedBlockPixel[2] + "-" + splitedPPixel[1] + "-" + TopSpace + "-" + bottomSpace + regExSeparation + verticalIndex + regExSeparation + timeStamp + ".txt");
                                                                // FileOutputStream replaces any existing file of the
                                                                // same name.
                                                                FileOutputStream fileOutputStream = new FileOutputStream(verticalTextStoringFile);
                                                                try {
                                                                    // getTextContent includes the text of nested
                                                                    // elements, and getBytes encodes it with the
                                                                    // platform default charset; the stream is closed in
                                                                    // finally even when the write throws.
                                                                    fileOutputStream.write(pItem.getTextContent().getBytes());
                                                                } finally {
                                                                    fileOutputStream.close();
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // Same folder handling as above, for a paragraph
                                                        // that lacks attributes or whose block's first
                                                        // paragraph lacks them.
                                                        File verticalsTextDirPath = new File(issueHttpPath + File.separator + "verticalsText");
                                                        boolean isVerticalsTextDirAvailable = true;
                                                        if (!verticalsTextDirPath.exists()) {
                                                            isVerticalsTextDirAvailable = verticalsTextDirPath.mkdirs();
                                                        }
                                                        if (isVerticalsTextDirAvailable) {
                                                            long timeStamp = System.currentTimeMillis();
                                                            // Split pixel
                                                            String[] splitedBlockPixel = blockPixel.split("\\s+"); // 0:X1, 1:Y1, 2:X2, 3:Y2
                                                            // Only the block's X1 and X2 come from pixel data
                                                            // here; paragraph Y1, TopSpace and bottom space are
                                                            // written as 0, for example "p:10-300-0-0-0".
                                                            File verticalTextStoringFile = new File(verticalsTextDirPath, verticalId + regExSeparation + "p:" + splitedBlockPixel[0] + "-" + splitedBlockPixel[2] + "-" + 0 + "-" + 0 + "-" + 0 + regExSeparation + verticalIndex + regExSeparation + timeStamp + ".txt");
                                                            FileOutputStream fileOutputStream = new FileOutputStream(verticalTextStoringFile);
                                                            try {
                                                                fileOutputStream.write(pItem.getTextContent().getBytes());
                                                            } finally {
                                                                fileOutputStream.close();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    // A malformed or too short pixel attribute lands here or in the next catch;
                    // the whole vertical stops at that point, files already written stay, and
                    // later blocks and paragraphs are not processed.
                    e.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                // Reached when vertical_text.xml exists but its first vertical_text element has no
                // child nodes, or when it cannot be parsed, since checkVerticalTextXmlExists
                // returns false on those errors.
                extractTextForSharedPDF(context, issueHttpPath, verticalId, verticalIndex);
            }
        }
    }

    /**
     * For every .pdf file directly in shared_assets, writes the text of page verticalIndex to its
     * own file; a missing shared_assets folder sends the vertical to the sliced-PDF path instead.
     */
    private static void extractTextForSharedPDF(Context context, String issueHttpPath, String verticalId, int verticalIndex) {
        File sharedAssetDir = new File(issueHttpPath, "shared_assets");
        if (sharedAssetDir.exists()) {
            // Entries come in listFiles order, which is not sorted; subdirectories and non-PDF
            // files are passed over.
            File[] sharedAssets = sharedAssetDir.listFiles();
            for (int i = 0; i < sharedAssets.length; i++) {
                File sharedAsset = sharedAssets[i];
                if (sharedAsset.isFile()) {
                    // The suffix test is case-sensitive, so files ending in ".PDF" are not read.
                    if (sharedAsset.getName().endsWith(".pdf")) {
                        File verticalsTextDirPath = new File(issueHttpPath + File.separator + "verticalsText");
                        boolean isVerticalsTextDirAvailable = true;
                        if (!verticalsTextDirPath.exists()) {
                            isVerticalsTextDirAvailable = verticalsTextDirPath.mkdirs();
                        }
                        if (isVerticalsTextDirAvailable) {
                            long timeStamp = System.currentTimeMillis();
                            // Name layout for PDF text: vertical id, a literal 0 in the
                            // position-data slot, the vertical index and the timestamp, separated
                            // by regExSeparation. Example: id v7, index 3 give v7 + sep + "0" +
                            // sep + "3" + sep + timestamp + ".txt".
                            File verticalTextStoringFile = new File(verticalsTextDirPath, verticalId + regExSeparation + "0" + regExSeparation + verticalIndex + regExSeparation + timeStamp + ".txt");
                            try {
                                // The Android port of PDFBox needs its resources loaded from a
                                // context before a document is loaded; the call repeats for every
                                // PDF.
                                PDFBoxResourceLoader.init(context);
                                PDDocument mPDDocument = PDDocument.load(sharedAsset);
                                PDFTextStripper stripper = new PDFTextStripper();
                                // Start and end page are both verticalIndex, so only that single
                                // page is read, counted from 1 to match the one-based position
                                // from issue.xml.
                                stripper.setStartPage(verticalIndex);
                                stripper.setEndPage(verticalIndex);
                                String parsedText = stripper.getText(mPDDocument);
                                FileOutputStream fileOutputStream = new FileOutputStream(verticalTextStoringFile);
                                try {
                                    fileOutputStream.write(parsedText.getBytes());
                                } finally {
                                    // The document is closed before the stream, both in finally,
                                    // so each loaded PDF is released even when the write throws.
                                    mPDDocument.close();
                                    fileOutputStream.close();
                                }
                            } catch (IOException e) {
                                // An IOException for one PDF is printed and the loop goes on with
                                // the next shared asset.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else {
            extractTextForSlicedPDF(context, issueHttpPath, verticalId, verticalIndex);
        }
    }

    /**
     * Handles a vertical whose assets folder holds exactly one entry by writing the text of all
     * its pages; any other entry count, zero included, goes to the sliced path. A missing assets
     * folder ends extraction for this vertical with no file written.
     */
    private static void extractTextForSlicedPDF(Context context, String issueHttpPath, String verticalId, int verticalIndex) {
        File verticalAssetsDir = new File(issueHttpPath, "verticals" + File.separator + verticalId + File.separator + "assets");
        if (verticalAssetsDir.exists()) {
            // A single asset holds the whole PDF of the vertical, more assets are slices
            File[] assets = verticalAssetsDir.listFiles();
            // The count covers every entry, so a single subfolder or a single non-PDF file also
            // takes this branch and then writes nothing.
            if (assets.length == 1) {
                for (int j = 0; j < assets.length; j++) {
                    File asset = assets[j];
                    if (asset.isFile()) {
                        if (asset.getName().endsWith(".pdf")) {
                            File verticalsTextDirPath = new File(issueHttpPath + File.separator + "verticalsText");
                            boolean isVerticalsTextDirAvailable = true;
                            if (!verticalsTextDirPath.exists()) {
                                isVerticalsTextDirAvailable = verticalsTextDirPath.mkdirs();
                            }
                            if (isVerticalsTextDirAvailable) {
                                long timeStamp = System.currentTimeMillis();
                                // Same layout as the shared-PDF names, so output from these two
                                // paths cannot be told apart by name.
                                File verticalTextStoringFile = new File(verticalsTextDirPath, verticalId + regExSeparation + "0" + regExSeparation + verticalIndex + regExSeparation + timeStamp + ".txt");
                                try {
                                    PDFBoxResourceLoader.init(context);
                                    PDDocument mPDDocument = PDDocument.load(asset);
                                    PDFTextStripper stripper = new PDFTextStripper();
                                    // No page range is set, so the stripper returns the text of
                                    // every page in the document as one string.
                                    String parsedText = stripper.getText(mPDDocument);
                                    FileOutputStream fileOutputStream = new FileOutputStream(verticalTextStoringFile);
                                    try {
                                        fileOutputStream.write(parsedText.getBytes());
                                    } finally {
                                        mPDDocument.close();
                                        fileOutputStream.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else {
                // An empty assets folder also arrives there, where the more-than-one check ends
                // the work.
                extractTextForSlicedSinglePDF(context, issueHttpPath, verticalId, verticalIndex);
            }
        }
    }

    /**
     * Writes one file per sliced PDF named by an img src in vertical.xml. With slide elements,
     * each img inside a slide is matched and the slide-id fills the index slot; without any slide,
     * every img in the document is matched and its one-based position is used instead.
     */
    private static void extractTextForSlicedSinglePDF(Context context, String issueHttpPath, String verticalId, int verticalIndex) {
        File verticalAssetsDir = new File(issueHttpPath, "verticals" + File.separator + verticalId + File.separator + "assets");
        if (verticalAssetsDir.exists()) {
            File[] assets = verticalAssetsDir.listFiles();
            // Checked again here; with one or zero entries this method does nothing.
            if (assets.length > 1) {
                File verticalXmlFile = new File(issueHttpPath, "verticals" + File.separator + verticalId + File.separator + "vertical.xml");
                if (verticalXmlFile.exists()) {
                    try {
                        DocumentBuilderFactory verticalDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder verticalDocumentBuilder = verticalDocumentBuilderFactory.newDocumentBuilder();
                        Document verticalDocument = verticalDocumentBuilder.parse(verticalXmlFile);
                        NodeList slideElement = verticalDocument.getElementsByTagName("slide");
                        // The branch below runs only when vertical.xml contains no slide element
                        // at all.
                        if (slideElement != null && slideElement.getLength() > 0) {
                            for (int slideIndex = 0; slideIndex < slideElement.getLength(); slideIndex++) {
                                Element slideItem = (Element) slideElement.item(slideIndex);
                                // An absent slide-id gives an empty string, leaving the index
                                // field of the name empty.
                                String slideId = slideItem.getAttribute("slide-id");
                                NodeList imgElement = slideItem.getElementsByTagName("img");
                                if (imgElement != null) {
                                    if (imgElement.getLength() > 0) {
                                        for (int imgIndex = 0; imgIndex < imgElement.getLength(); imgIndex++) {
                                            Element imgItem = (Element) imgElement.item(imgIndex);
                                            // src is compared with the bare file name of each
                                            // asset, case-sensitive; an img with no matching PDF
                                            // writes nothing, and an src listed twice produces two
                                            // files.
                                            String slicedName = imgItem.getAttribute("src");
                                            for (int j = 0; j < assets.length; j++) {
                                                File asset = assets[j];
                                                if (asset.isFile()) {
                                                    if (asset.getName().endsWith(".pdf")) {
                                                        // Match sliced name with every asset of native vertical
                                                        String assetName = asset.toString().substring(asset.toString().lastIndexOf("/") + 1);
                                                        // The text after the last "/" of the asset's path is
                                                        // its own file name on Android's "/"-separated
                                                        // paths.
                                                        if (slicedName.equals(assetName)) {
                                                            File verticalsTextDirPath = new File(issueHttpPath + File.separator + "verticalsText");
                                                            boolean isVerticalsTextDirAvailable = true;
                                                            if (!verticalsTextDirPath.exists()) {
                                                                isVerticalsTextDirAvailable = verticalsTextDirPath.mkdirs();
                                                            }
                                                            if (isVerticalsTextDirAvailable) {
                                                                // Get Name for text file
                                                                String textFileName = verticalId + regExSeparation + "0" + regExSeparation + slideId + regExSeparation + System.currentTimeMillis() + ".txt";
                                                                // Get Text from Sliced PDF
                                                                File fileToStoreText = new File(verticalsTextDirPath, textFileName);
                                                                // The name holds vertical id, a literal 0, the
                                                                // slide-id and the timestamp. Example: id v7 and
                                                                // slide-id s2 give v7 + sep + "0" + sep + "s2" + sep
                                                                // + timestamp + ".txt".
                                                                PDFBoxResourceLoader.init(context);
                                                                // An IOException from loading or reading one slice
                                                                // is caught only by the outer catch, so the
                                                                // remaining slices and slides of this vertical are
                                                                // not processed.
                                                                PDDocument document = PDDocument.load(asset);
                                                                PDFTextStripper stripper = new PDFTextStripper();
                                                                String text = stripper.getText(document);
                                                                FileOutputStream fileOutputStream = new FileOutputStream(fileToStoreText);
                                                                try {
                                                                    fileOutputStream.write(text.getBytes());
                                                                } finally {
                                                                    document.close();
                                                                    fileOutputStream.close();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Searched over the whole document, so img elements anywhere in
                            // vertical.xml count.
                            NodeList imgElement = verticalDocument.getElementsByTagName("img");
                            if (imgElement != null) {
                                if (imgElement.getLength() > 0) {
                                    for (int imgIndex = 0; imgIndex < imgElement.getLength(); imgIndex++) {
                                        Element imgItem = (Element) imgElement.item(imgIndex);
                                        String slicedName = imgItem.getAttribute("src");
                                        for (int j = 0; j < assets.length; j++) {
                                            File asset = assets[j];
                                            if (asset.isFile()) {
                                                if (asset.getName().endsWith(".pdf")) {
                                                    // Match sliced name with every asset of native vertical
                                                    String assetName = asset.toString().substring(asset.toString().lastIndexOf("/") + 1);
                                                    if (slicedName.equals(assetName)) {
                                                        File verticalsTextDirPath = new File(issueHttpPath + File.separator + "verticalsText");
                                                        boolean isVerticalsTextDirAvailable = true;
                                                        if (!verticalsTextDirPath.exists()) {
                                                            isVerticalsTextDirAvailable = verticalsTextDirPath.mkdirs();
                                                        }
                                                        // Here the index slot is imgIndex + 1, the img's
                                                        // one-based position in the document; the third img
                                                        // gives "3" whatever its src.
                                                        if (isVerticalsTextDirAvailable) {
                                                            // Get Name for text file
                                                            String textFileName = verticalId + regExSeparation + "0" + regExSeparation + (imgIndex + 1) + regExSeparation + System.currentTimeMillis() + ".txt";
                                                            // Get Text from Sliced PDF
                                                            File fileToStoreText = new File(verticalsTextDirPath, textFileName);
                                                            PDFBoxResourceLoader.init(context);
                                                            PDDocument document = PDDocument.load(asset);
                                                            PDFTextStripper stripper = new PDFTextStripper();
                                                            String text = stripper.getText(document);
                                                            FileOutputStream fileOutputStream = new FileOutputStream(fileToStoreText);
                                                            try {
                                                                fileOutputStream.write(text.getBytes());
                                                            } finally {
                                                                document.close();
                                                                fileOutputStream.close();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        // Parse errors and I/O errors from any slice end here, are printed, and
                        // leave files already written in place.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static boolean checkVerticalTextXmlExists(File verticalTextXmlFile) {
        try {
            DocumentBuilderFactory verticalTextDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder verticalTextDocumentBuilder = verticalTextDocumentBuilderFactory.newDocumentBuilder();
            Document verticalTextDocument = verticalTextDocumentBuilder.parse(verticalTextXmlFile);
            NodeList verticalTextElement = verticalTextDocument.getElementsByTagName("vertical_text");
            // Only the first vertical_text element is inspected; later ones are ignored.
            Element verticalTextItem = (Element) verticalTextElement.item(0);
            NodeList verticalList = verticalTextItem.getChildNodes();
            // Any child node counts, and whitespace between tags is a text node in DOM, so an
            // element holding only a line break still returns true; false also comes back after
            // any parse or read error.
            if (verticalList.getLength() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the element carries at least one attribute of any name; callers use it as a guard
     * before reading pixel, which is not checked by name here.
     */
    private static boolean hasAttribute(Element element) {
        NamedNodeMap attributeList = element.getAttributes();
        boolean hasAttribute = false;
        if (attributeList.getLength() > 0) {
            hasAttribute = true;
        }
        return hasAttribute;
    }

}
