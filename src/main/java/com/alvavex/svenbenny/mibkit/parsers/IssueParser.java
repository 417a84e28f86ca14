/*
 * Reads an issue's issue.xml with android.sax element listeners and fills an MIBIssue built for
 * the issue folder. parse first registers one listener per element of interest and then runs
 * Xml.parse. The listeners fire in document order and write into the issue and into the vertical,
 * height and overlay lists taken from its getters. Each referenced vertical is pre-parsed from
 * verticals/<link>/vertical.xml under the issue folder, and a vertical whose pre-parse fails is
 * dropped. A missing or unreadable issue.xml yields null, while malformed XML surfaces as
 * SAXException.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The IssueParser can parse the issue.xml file of a MIB file. Therefore a SAX parser is used.
 * When the files is parsed an MIBIssue object is returned which holds the info
 * of the issue.
 *
 */
public class IssueParser {

	private static final String LOG_TAG = "IssueParser";
	
	// XML Tags and Attribute names
	static final String ISSUE = "issue";
	static final String DEVICE = "device";
	static final String MIB_SIZE = "mib-size";
	static final String MIB_VERSION = "mib-version";
	static final String ORIENTATION = "orientation";
	static final String OVERLAY = "overlay";
	static final String ISSUE_PREVIEWS = "issuepreviews";
	static final String ISSUE_GUID = "issue-guid";
	static final String PUBLICATION_DATE = "publication-date";
	static final String BRAND = "brand";
	static final String DESCRIPTION = "description";
	static final String SHORT_DESCRIPTION = "short-description";
	static final String LONG_PRESS = "long-press-only";
	static final String TOC = "toc";
	static final String VERTICAL = "vertical";
	static final String VERTICALS = "verticals";
	static final String TOC_WIDTH = "tocViewWidth";
	static final String TOC_HEIGHT = "tocViewHeight";
	
	/**
	 * Attribute names read from the root issue element.
	 */
	static final String ISSUE_NAVIGATION_INDICATORS_DISABLED = "issue-navigation-indicators-disabled";
	static final String DECK_SLIDE_INDICATORS_DISABLED = "deck-slide-indicators-disabled";
	static final String NAVIGATION_TYPE = "navigation-type";
	static final String COMPACT_VERTICALS = "compact-verticals";
	static final String BOOKMARK_DISABLED = "bookmark-disabled";
	static final String DISABLE_JUMP_ANIMATION = "disable-jump-link-animations";

	/**
	 * Attribute names read from vertical elements.
	 */
	static final String VERTICAL_LINK = "link";
	static final String VERTICAL_NAME = "name";
	static final String VERTICAL_OVERLAY = "overlay";
	static final String VERTICAL_ORIENTATION = "orientation";

	// Show the search options
	static final String SEARCH_ENABLE = "search-enable";

	/**
	 * Null counts as false, and any value other than "0", compared case-insensitively, counts as
	 * true; e.g. "1" gives true and "0" gives false.
	 */
	private static boolean getBooleanFromString(String node) {
		return (node != null) ? !node.equalsIgnoreCase("0") : false;
	}

	/**
	 * Returns defaultValue when the text is null or not a decimal int; e.g. "abc" or "12.5" with
	 * default -1 gives -1.
	 */
	private static int getIntegerFromString(String node, int defaultValue) {
		if (node != null) {
			try {
				return Integer.valueOf(node);
			} catch (NumberFormatException e) { 	}
		}

		return defaultValue;
	}

	public static MIBIssue parse(final String issuePath, final Resources resources) throws SAXException {
		final String verticalsPath = issuePath + File.separator + VERTICALS;
		
		final MIBIssue issue = new MIBIssue(issuePath);
		// The listeners below append to these lists as elements are met, and the verticals
		// listener reads overlay back.
		final ArrayList<VerticalListElement> verticalList = issue.getVerticalList();
		final ArrayList<Float> verticalHeightList = issue.getVerticalHeightList();
		final ArrayList<VerticalListElement> overlay = issue.getOverlay();

		RootElement root = new RootElement(ISSUE);
		root.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				issue.setVersion(attributes.getValue(MIB_VERSION));
					
				// A missing value or "auto" means undefined; an unrecognized value leaves the
				// orientation untouched.
				String orientation = attributes.getValue(ORIENTATION);
				if(null == orientation || orientation.equalsIgnoreCase("auto"))
				{
					issue.setOrientation(Configuration.ORIENTATION_UNDEFINED);
				}
				else if(orientation.equalsIgnoreCase("landscape"))
				{
					issue.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				}
				else if(orientation.equalsIgnoreCase("portrait"))
				{
					issue.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				}
				
				issue.setLongPressOnly(getBooleanFromString( attributes.getValue(LONG_PRESS) ) );

				issue.setIssueNavigationIndicatorsDisabled(
						getBooleanFromString( attributes.getValue(ISSUE_NAVIGATION_INDICATORS_DISABLED) ) );
				issue.setDeckViewSlideIndicatorsDisabled(
						getBooleanFromString( attributes.getValue(DECK_SLIDE_INDICATORS_DISABLED) ) );

				MIBIssue.NavigationType navigationType = MIBIssue.getNavigationTypeFromString(
						attributes.getValue(NAVIGATION_TYPE));
				// An absent or unrecognized navigation-type falls back to Default.
				if (null == navigationType) { navigationType = MIBIssue.NavigationType.Default; }
				issue.setNavigationType(navigationType);

				issue.setJumpLinkAnimationDisabled(
						getBooleanFromString( attributes.getValue(DISABLE_JUMP_ANIMATION) ));

				// This runs after the fallback above, so a missing navigation-type still gets the
				// Default flag of 7.
				if (navigationType != MIBIssue.NavigationType.Default) {
					issue.setHotZoneFlag(0);
				} else {
					issue.setHotZoneFlag(7);
				}

				issue.setCompactVerticals(
						getBooleanFromString(attributes.getValue(COMPACT_VERTICALS)));

				// The attribute disables bookmarks, so it is negated; when it is absent or "0",
				// bookmarks stay enabled.
				issue.setBookmarksEnabled(
						!getBooleanFromString(attributes.getValue(BOOKMARK_DISABLED)));

				issue.setSearchEnable(
						getBooleanFromString(attributes.getValue(SEARCH_ENABLE)));
			}
		});
		
		root.getChild(BRAND).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				issue.setBrand(body);
			}
		});
		
		root.getChild(ISSUE_GUID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				issue.setIssueGUID(body);
			}
		});
		
		// The publication date and, below, mib-size are only logged and not stored on the issue.
		root.getChild(PUBLICATION_DATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				LogUtils.i(LOG_TAG, "publication-date = " + body);
			}
		});
		
		root.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				issue.setDescription(body);
			}
		});
		
		root.getChild(SHORT_DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				issue.setIssueShortDescription(body);
			}
			
		});
		
		root.getChild(DEVICE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				issue.setDevice(body, resources.getDisplayMetrics());
			}
		});
		
		root.getChild(MIB_SIZE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				LogUtils.i(LOG_TAG, "mib-size = " + body);
			}
		});
		
		Element toc = root.getChild(TOC);
		toc.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Absent or non-numeric sizes become -1.
				int tocWidth = getIntegerFromString(attributes.getValue(TOC_WIDTH), -1);
				int tocHeight = getIntegerFromString(attributes.getValue(TOC_HEIGHT), -1);
				
				issue.setTocWidth(tocWidth);
				issue.setTocHeight(tocHeight);
				
			}
		});
		
		toc.getChild(VERTICAL).setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				// A SAXException from pre-parsing is printed and leaves info null, so no TOC entry
				// is set for that vertical.
				VerticalParser.VerticalInfo info = null;
				try {
					info = VerticalParser.preParseVertical(
											verticalsPath + File.separator
													+ attributes.getValue(VERTICAL_LINK)
											+ File.separator + "vertical.xml",
											resources.getConfiguration().orientation, issuePath);
				} catch (SAXException e) {
					e.printStackTrace();
				}
				if (info == null) {
					return;
				}
				VerticalListElement vle = new VerticalListElement(
							attributes.getValue(VERTICAL_LINK),
							attributes.getValue(VERTICAL_NAME), info.mVerticalId);
				issue.setTOC(vle);
			}
			
		});

		// Overlay verticals are pre-parsed the same way and collected in order; the first one
		// becomes the fallback overlay for regular verticals in older issues.
		root.getChild(OVERLAY).getChild(VERTICAL).setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				VerticalParser.VerticalInfo info = null;
				try {
					info = VerticalParser.preParseVertical(
							verticalsPath + File.separator
									+ attributes.getValue(VERTICAL_LINK)
									+ File.separator + "vertical.xml",
							resources.getConfiguration().orientation, issuePath);
				} catch (SAXException e) {
					e.printStackTrace();
				}
				if (info == null) {
					return;
				}
				VerticalListElement vle = new VerticalListElement(
						attributes.getValue(VERTICAL_LINK),
						attributes.getValue(VERTICAL_NAME), info.mVerticalId);
				overlay.add(vle);
			}

		});

		root.getChild(VERTICALS).getChild(VERTICAL).setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {

				VerticalParser.VerticalInfo info = null;
				try {
					info = VerticalParser.preParseVertical(
							verticalsPath + File.separator
									+ attributes.getValue(VERTICAL_LINK)
									+ File.separator + "vertical.xml",
							resources.getConfiguration().orientation, issuePath);
				} catch (SAXException e) {
					e.printStackTrace();
				}

				// The height and the list entry are added in the same branch, so
				// verticalHeightList and verticalList stay equal in length and index-aligned.
				if (info != null) {
					verticalHeightList.add(info.mHeight);

					if (info.mPlaylistMedia != null) {
						for (PlaylistItem item : info.mPlaylistMedia)
							issue.addPlaylistMedia(item);
					}

					VerticalListElement vle = null;
					// Overlays are seen here only if the overlay element comes before verticals in
					// issue.xml, because the listeners fire in document order.
					if (overlay != null && overlay.size() != 0) {
						// A vertical without its own overlay attribute gets no overlay in an issue
						// of version 6.70 or later, while an older issue falls back to the first
						// overlay; e.g. version "6.5" with overlays [A] gives A's id.
						if (attributes.getValue(VERTICAL_OVERLAY) == null) {
							final Float version = new Float(issue.getVersion());
							int cmp = version.compareTo(new Float("6.70"));
							// A cmp of 0 or 1 means the issue version is at least 6.70.
							if (cmp == 1 || cmp == 0) {
								vle = new VerticalListElement(attributes
										.getValue(VERTICAL_LINK), attributes
										.getValue(VERTICAL_NAME),
										info.mVerticalId, null);
							} else {
								vle = new VerticalListElement(attributes
										.getValue(VERTICAL_LINK), attributes
										.getValue(VERTICAL_NAME),
										info.mVerticalId, overlay.get(0).getId());
							}
						} else {
							// A vertical's own overlay attribute takes effect only in this branch,
							// when overlays exist; with no overlays declared it is ignored.
							vle = new VerticalListElement(attributes
									.getValue(VERTICAL_LINK), attributes
									.getValue(VERTICAL_NAME), info.mVerticalId,
									attributes.getValue(VERTICAL_OVERLAY));
						}
					} else {
						vle = new VerticalListElement(attributes
								.getValue(VERTICAL_LINK), attributes
								.getValue(VERTICAL_NAME), info.mVerticalId);
					}
					verticalList.add(vle);
				}
			}
		});
		
		InputStream is = null;
		try {
			is = new FileInputStream(issuePath + File.separator + "issue.xml");
			// Xml.parse drives every listener registered above synchronously, and only then is the
			// issue filled.
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException e) {
			// A missing or unreadable issue.xml returns null instead of a partly filled issue.
			return null;
		} finally {
			// The stream is closed whether parsing succeeded or threw.
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				// ignore this
			}
		}
		// The margin comes from the hotZoneMargin dimension resource and is set only after a
		// successful parse.
		issue.setHotZoneMargin(resources.getDimension(R.dimen.hotZoneMargin));
		return issue;
	}
}
