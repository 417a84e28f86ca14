/*
 * Gson-mapped description of one page: its type string, title, link map, PDF file name and tags.
 * It also has public setters, so it can be built in code.
 */
package com.alvavex.semblekit.model.blocks;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.model.Tags;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

@SuppressWarnings("unused")
public class PageInfo {

    public static final String PDF_PAGE = "PDFPage";
    public static final String GECKO_PAGE = "GeckoPage";

    @SerializedName("links")
    private Map<String, String> mLinks;

    /**
     * Read from the JSON key "class"; PDF_PAGE and GECKO_PAGE are the two named values for it.
     */
    @SerializedName("class")
    private String mPageType;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("pdf")
    private String mPdfFileName;

    @SerializedName("tags")
    private Tags mTags;

    public String getPageType() {
        return mPageType;
    }

    public String getPdfFileName() {
        return mPdfFileName;
    }

    /**
     * Private, and read only by equals and hashCode.
     */
    @SuppressWarnings("unused")
    private String getTitle() {
        return mTitle;
    }

    public Map<String, String> getLinks() {
        return mLinks;
    }

    public Tags getTags() {
        return mTags;
    }

    public void setPageType(String type) {
        mPageType = type;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setLinks(Map<String, String> links) {
        mLinks = links;
    }

    public void setPdfFileName(String pdfFileName) {
        mPdfFileName = pdfFileName;
    }

    public void setTags(Tags tags) {
        mTags = tags;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PageInfo pageInfo = (PageInfo) o;

        // Equality compares page type, title and links, each allowing null; the PDF file name and
        // tags are ignored, so pages that differ only there are equal.
        if (getPageType() != null ? !getPageType().equals(pageInfo.getPageType())
                : pageInfo.getPageType() != null) {
            return false;
        } else if (getTitle() != null ? !getTitle().equals(pageInfo.getTitle())
                : pageInfo.getTitle() != null) {
            return false;
        }

        return getLinks() != null ? getLinks().equals(pageInfo.getLinks())
                : pageInfo.getLinks() == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, with null as 0; because setters change these
        // fields, a PageInfo changed while used as a hash key is no longer found.
        int result = getPageType() != null ? getPageType().hashCode() : 0;
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + (getLinks() != null ? getLinks().hashCode() : 0);
        return result;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PageType {
    }
}
