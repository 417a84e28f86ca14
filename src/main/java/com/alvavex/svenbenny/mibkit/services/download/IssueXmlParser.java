/*
 * Reads an issue.xml file with a DOM parser to decide whether a vertical link may be used, and to
 * list or count vertical links. issueXmlParse first requires the first <verticals> element to hold
 * at least verticalsCount <vertical> entries. It then looks for the link in the first <toc>, then
 * the first <overlay>, then the first verticalsCount verticals, and the first hit is appended to
 * the static verticalLinksList. Every method builds a fresh parser and reparses the file, printing
 * parse errors and returning false, an empty list or 0.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IssueXmlParser {

    private static final String LOG_TAG = "IssueXmlParser";

    /**
     * Static, so links appended by issueXmlParse build up across calls and issues until
     * clearVerticalList runs. There is no duplicate check, so the same link is added again on each
     * successful call.
     */
    private static ArrayList<String> verticalLinksList = new ArrayList<>();

    /**
     * Turns off external general and parameter entities and the loading of external DTDs, so
     * parsing does not fetch external entity or DTD content.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        setFeatureIfSupported(dbFactory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(dbFactory, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeatureIfSupported(dbFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return dbFactory;
    }

    /**
     * A parser that does not recognise a feature throws ParserConfigurationException. That
     * exception is swallowed so the factory is still returned with whichever features were
     * accepted.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory dbFactory, String feature, boolean value) {
        try {
            dbFactory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // feature not recognised by this parser implementation
        }
    }

    /**
     * With 5 <vertical> entries under <verticals> and verticalsCount 3, a link found only as the
     * fourth entry fails, unless it also appears under <toc> or <overlay>. A file with fewer than
     * 3 entries returns false for every link.
     */
    public static boolean issueXmlParse(File issueXml, String verticalLink, int verticalsCount) {
        // checkVerticalsCount runs first and parses the file, so a missing file already fails
        // there through a caught IOException and exists() is never reached for it.
        if (checkVerticalsCount(issueXml, verticalsCount) && issueXml.exists()) {
            // Each lookup reparses the file, so one call may parse issue.xml up to four times.
            // Only the first match appends, so each successful call records the link once.
            if (checkTocVerticals(issueXml, verticalLink)) {
                addToVerticalLinks(verticalLink);
                return true;
            } else if (checkOverlayVerticals(issueXml, verticalLink)) {
                addToVerticalLinks(verticalLink);
                return true;
            } else if (checkVerticals(issueXml, verticalLink, verticalsCount)) {
                addToVerticalLinks(verticalLink);
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first <toc> element is searched, but getElementsByTagName matches <vertical>
     * elements at any depth below it. The link attribute must equal verticalLink exactly, case
     * included.
     */
    private static boolean checkTocVerticals(File issueXml, String verticalLink) {
        try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(issueXml);
            NodeList tocNodes = doc.getElementsByTagName("toc");
            if (tocNodes != null && tocNodes.getLength() > 0) {
                NodeList verticalNodes = ((Element) tocNodes.item(0)).getElementsByTagName("vertical");
                if (verticalNodes != null && verticalNodes.getLength() > 0) {
                    for (int index = 0; index < verticalNodes.getLength(); index++) {
                        String currentVertialLink = ((Element) verticalNodes.item(index)).getAttribute("link");
                        if (currentVertialLink.equals(verticalLink)) { return true; }
                    }
                }
            }
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        return false;
    }

    /**
     * Same lookup as checkTocVerticals, applied to the first <overlay> element, with no limit on
     * how many entries are compared.
     */
    private static boolean checkOverlayVerticals(File issueXml, String verticalLink) {
        try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(issueXml);
            NodeList overlayNode = doc.getElementsByTagName("overlay");
            if (overlayNode != null && overlayNode.getLength() > 0) {
                NodeList verticalNodes = ((Element) overlayNode.item(0)).getElementsByTagName("vertical");
                if (verticalNodes != null && verticalNodes.getLength() > 0) {
                    for (int index = 0; index < verticalNodes.getLength(); index++) {
                        String currentVertialLink = ((Element) verticalNodes.item(index)).getAttribute("link");
                        if (currentVertialLink.equals(verticalLink)) { return true; }
                    }
                }
            }
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        return false;
    }

    /**
     * Compares only the first verticalsCount entries of the first <verticals> element; a
     * verticalsCount of 0 or less returns false.
     */
    private static boolean checkVerticals(File issueXml, String verticalLink, int verticalsCount) {
        try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(issueXml);
            NodeList versicalsNode = doc.getElementsByTagName("verticals");
            if (versicalsNode != null && versicalsNode.getLength() > 0) {
                NodeList verticalNodes = ((Element) versicalsNode.item(0)).getElementsByTagName("vertical");
                if (verticalsCount > 0) {
                    int verticalCountFromXml = verticalsCount - 1;
                    if (verticalNodes != null && verticalNodes.getLength() > 0) {
                        // The index check caps comparisons at verticalCountFromXml, so
                        // verticalsCount 2 compares indices 0 and 1 only. issueXmlParse reaches
                        // this only after checkVerticalsCount confirmed at least verticalsCount
                        // entries, so every compared index names an existing element.
                        for (int index = 0; index <= verticalNodes.getLength(); index++) {
                            if (index <= verticalCountFromXml) {
                                String currentVertialLink = ((Element) verticalNodes.item(index)).getAttribute("link");
                                if (currentVertialLink.equals(verticalLink)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the first <verticals> element has at least one <vertical> and at least
     * verticalsCount of them. For example, 5 entries pass for a count of 3 or 5 but fail for 6,
     * and a count of 0 or less passes whenever any entry exists.
     */
    private static boolean checkVerticalsCount(File issueXml, int verticalsCount) {
        try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(issueXml);
            NodeList versicalsNode = doc.getElementsByTagName("verticals");
            // Without this return, item(0) would be null and the cast and lookup below would fail.
            if (versicalsNode.getLength() == 0) { return false; }
            NodeList verticalNodes = ((Element) versicalsNode.item(0)).getElementsByTagName("vertical");
            int verticaldLinksCount = verticalNodes.getLength();
            if (verticaldLinksCount > 0 && verticaldLinksCount >= verticalsCount) {
                return true;
            }
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a new list, separate from verticalLinksList, holding the links at positions 1 through
     * verticalsCount - 1 of the first <verticals>, then every link under the first <overlay>. For
     * example, 5 verticals with verticalsCount 3 add the links at indices 1 and 2. If parsing
     * fails, it returns whatever was collected before the error.
     */
    public static ArrayList<String> getVerticalLinksList(File issueXml, int verticalsCount) {
        List<String> list = new ArrayList<>();
        try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(issueXml);
            NodeList versicalsNode = doc.getElementsByTagName("verticals");
            if (versicalsNode != null && versicalsNode.getLength() > 0) {
                NodeList verticalNodes = ((Element) versicalsNode.item(0)).getElementsByTagName("vertical");
                if (verticalsCount > 0) {
                    int verticalCountFromXml = verticalsCount - 1;
                    if (verticalNodes != null && verticalNodes.getLength() > 0) {
                        // Starting at 1 skips the first vertical, and the upper limit comes from
                        // verticalCountFromXml rather than from the node count.
                        for (int index = 1; index <= verticalNodes.getLength(); index++) {
                            if (index <= verticalCountFromXml) {
                                String currentVertialLink = ((Element) verticalNodes.item(index)).getAttribute("link");
                                list.add(currentVertialLink);
                            }
                        }
                    }
                }
            }

            NodeList overlayNode = doc.getElementsByTagName("overlay");
            if (overlayNode != null && overlayNode.getLength() > 0) {
                NodeList verticalNodes = ((Element) overlayNode.item(0)).getElementsByTagName("vertical");
                if (verticalNodes != null && verticalNodes.getLength() > 0) {
                    for (int index = 0; index < verticalNodes.getLength(); index++) {
                        String currentVertialLink = ((Element) verticalNodes.item(index)).getAttribute("link");
                        list.add(currentVertialLink);
                    }
                }
            }

        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        // The cast holds because list was created as an ArrayList.
        return (ArrayList<String>) list;
    }

    /**
     * Returns the shared list itself, so callers see later additions and clears, and any change
     * they make is seen by every other caller.
     */
    public static ArrayList<String> getVerticalLinks() { return verticalLinksList; }

    public static void addToVerticalLinks(String verticalUrl) {
        verticalLinksList.add(verticalUrl);
    }

    public static void clearVerticalList() {
        verticalLinksList.clear();
    }

    /**
     * Returns one less than the number of <vertical> entries under the first <verticals>, so 5
     * entries give 4. It returns 0 for a single entry, for none, or when parsing fails.
     */
    public static int getVerticalsCount(File issueXml) {
        try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(issueXml);
            NodeList versicalsNodes = doc.getElementsByTagName("verticals");
            if (versicalsNodes != null && versicalsNodes.getLength() > 0) {
                NodeList versicalNodes = ((Element) versicalsNodes.item(0)).getElementsByTagName("vertical");
                if (versicalNodes != null && versicalNodes.getLength() > 0) {
                    int verticaldLinksCount = versicalNodes.getLength() - 1;
                    return verticaldLinksCount;
                }
            }
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts the vertical links that match the name of a subdirectory of cacheDirectory; for
     * example, links a, b, c with subdirectories a and c give 2. The directory listing is taken
     * again for each link, and a link listed twice in the XML counts twice.
     */
    public static int verticalsCountForPreview(File issueXml, File cacheDirectory) {
        int count = 0;
        try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(issueXml);
            NodeList versicalsNodes = doc.getElementsByTagName("verticals");
            if (versicalsNodes != null && versicalsNodes.getLength() > 0) {
                NodeList versicalNodes = ((Element) versicalsNodes.item(0)).getElementsByTagName("vertical");
                if (versicalNodes != null && versicalNodes.getLength() > 0) {
                    for(int index = 0; index < versicalNodes.getLength(); index++) {
                        String currentVertialLink = ((Element) versicalNodes.item(index)).getAttribute("link");
                        File[] directories =  cacheDirectory.listFiles(File::isDirectory);
                        for (File directory : directories) {
                            if (directory.getName().equals(currentVertialLink)) { count++; }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        return count;
    }
}
