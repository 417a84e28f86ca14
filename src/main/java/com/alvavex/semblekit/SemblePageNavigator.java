package com.alvavex.semblekit;

import com.alvavex.semblekit.model.blocks.PageInfo;
import com.alvavex.semblekit.model.pages.Page;

import java.io.File;

/**
 * Page lookup and navigation queries. In SembleApplication each page lives in its own directory,
 * named by page id, under getGridContentDirectory(), and page.json there marks it as downloaded.
 * Callers there treat a null result from getPageInfo, getPage and getFirstPageWithTag as "not
 * found" and stop navigating instead of failing.
 */
public interface SemblePageNavigator {
  /**
   * Get the link target based on a link id
   * in a specific page
   *
   * @param targetId     The link target id to get
   * @param sourcePageId The page where the link is defined
   * @return The page id associated with the link target id
   */
  String getPageId(String targetId, String sourcePageId);

  /**
   * Returns true if a page has already been downloaded
   *
   * @param pageId Page id to lookup
   * @return True if the page is ready for navigation
   */
  boolean isPageAvailable(String pageId);

  /**
   * Used by navigation methods to determine if it should
   * open the page as a top level page or as children in the screen
   * <p/>
   * This method is used to allow back navigation between a page
   * and something else previous to the page passed as argument
   *
   * @param pageId The page to lookup
   * @return true to enable navigation back link, false otherwise
   */
  boolean hasBackLink(String pageId);

  /**
   * Returns the absolute path to the directory where all the assets
   * extracted from an archive are being stored
   *
   * @return a new directory
   * @param pageId Page id to get content directory for
   */
  File getPageContentDirectory(String pageId);

  /**
   * Return the directory where all the pages are stored offline
   * @see #getPageContentDirectory(String)
   * @return The directory with all the extracted contents
   */
  public File getGridContentDirectory();

  /**
   * Return all the information necessary to retrieve the Page
   * @param pageId The page to get
   * @return the {@link Page}
   */
  Page getPage(String pageId);

  /**
   * Return the first occurrence of a first page with the defined tag
   * @param tag The tag to query for
   * @return The id (name) of the page
   */
  String getFirstPageWithTag(String tag);

  /**
   * Returns all the information needed to query for a page
   *
   * @param pageId Page id to query for
   * @return A valid object or null if none is found
   */
  PageInfo getPageInfo(String pageId);
}
