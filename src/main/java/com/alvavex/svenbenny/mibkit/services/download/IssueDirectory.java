package com.alvavex.svenbenny.mibkit.services.download;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Index of entries found in an issue archive. The maps and thumbnail list start empty; the
 * metadata and issue.xml entries stay null until set.
 */
public class IssueDirectory {
    /**
     * The entry for the metadata.zip file.
     */
    public guru.benson.pinch.ExtendedZipEntry mMetadataZip;
    /**
     * The entry for the issue.xml file.
     */
    public guru.benson.pinch.ExtendedZipEntry mIssueXml;
    /**
     * A map of vertical entries, keyed by their file name.
     */
    public HashMap<String, guru.benson.pinch.ExtendedZipEntry> mVerticalXmls =
            new HashMap<String, guru.benson.pinch.ExtendedZipEntry>();
    /**
     * A map of vertical asset entries, keyed by their vertical name.
     */
    public HashMap<String, ArrayList<guru.benson.pinch.ExtendedZipEntry>> mVerticalAssets =
            new HashMap<String, ArrayList<guru.benson.pinch.ExtendedZipEntry>>();
    /**
     * A list of thumbnail entries
     */
    public ArrayList<guru.benson.pinch.ExtendedZipEntry> mThumbnails =
            new ArrayList<guru.benson.pinch.ExtendedZipEntry>();
}
