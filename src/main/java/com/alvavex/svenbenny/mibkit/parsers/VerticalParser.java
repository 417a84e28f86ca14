/*
 * Reads one vertical's XML with Android's SAX element tree and turns it into model objects.
 * preParseVertical is a light first pass that yields the vertical id, the media flagged for the
 * playlist and a height. It also creates the static maps that parse later fills with deck blocks
 * and overlay flags, so it must run before parse. parse registers listeners through
 * prepareVertical, then one SAX pass fires them: each start listener builds an item from its
 * attributes into a static "current" field, and the matching end listener attaches that item to
 * the current block, slide, tower or deck. All parser state lives in static fields shared by every
 * call, and parse resets most of it when it begins.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import android.content.res.Configuration;
import android.net.Uri;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.AdBlock;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlTextBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;
import com.alvavex.svenbenny.mibkit.utils.ViewIdGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Every member is static, so there is no instance to create. The attribute-name constants below
 * are the exact XML element and attribute names the listeners look up, so renaming one changes
 * what is read from the file.
 */
public class VerticalParser {

    static final String LOG_TAG = "VerticalParser";

    /**
     * Joined after a vertical's folder path to reach its private assets; with a slash separator,
     * "/v1" + "/assets/" + "a.png" gives "/v1/assets/a.png".
     */
    static final String ASSETS_SEPARATOR = File.separator + "assets" + File.separator;

    /**
     * Joined after sMibPath for assets marked shared-asset, which live in one folder for all
     * verticals rather than under each vertical.
     */
    static final String SHEARED_ASSETS_SEPARATOR = File.separator + "shared_assets" + File.separator;

    static final String	VERTICALS_SEPARATOR = File.separator +"verticals"+ File.separator;

    /**
     * Names of block element attributes read by createBlock; the element names further down, such
     * as img, media and popup, are the child elements that prepareVertical registers under each
     * block.
     */
    static final String BLOCK						= "block";
    static final String BLOCK_TYPE					= "type";
    static final String BLOCK_ID			        = "id";
    static final String BLOCK_HANG					= "hang";
    static final String BLOCK_SNAP					= "snap";
    static final String BLOCK_HEIGHT				= "height";
    static final String BLOCK_WIDTH					= "width";
    static final String BLOCK_MARGIN				= "margin";
    static final String BLOCK_MARGIN_LEFT			= "margin-left";
    static final String BLOCK_MARGIN_RIGHT			= "margin-right";
    static final String BLOCK_MARGIN_TOP			= "margin-top";
    static final String BLOCK_MARGIN_BOTTOM			= "margin-bottom";
    static final String BLOCK_PIN_TO                = "pin-to";
    static final String BLOCK_VPIN_TO               = "vpin-to";
    static final String BLOCK_PINNING_EDGE			= "pinning-edge";
    static final String BLOCK_VPINNING_EDGE			= "vpinning-edge";
    static final String BLOCK_PADDING				= "padding";
    static final String BLOCK_PADDING_LEFT			= "padding-left";
    static final String BLOCK_PADDING_RIGHT			= "padding-right";
    static final String BLOCK_PADDING_TOP			= "padding-top";
    static final String BLOCK_PADDING_BOTTOM		= "padding-bottom";
    static final String BLOCK_BACKGROUND_COLOR		= "background-color-rgb";
    static final String BLOCK_BACKGROUND_ALPHA		= "background-alpha";
    static final String BLOCK_BACKGROUND_IMAGE		= "background-image";
    static final String BLOCK_MAX_ZOOM				= "max-zoom";
    static final String BLOCK_PAGED_CONTENT			= "paged-content";
    static final String BLOCK_CONTENT_WIDTH			= "content-width";
    static final String BLOCK_CONTENT_HEIGHT		= "content-height";
    static final String BLOCK_INITIAL_X				= "initial-x";
    static final String BLOCK_INITIAL_Y				= "initial-y";
    static final String BLOCK_INITIAL_WIDTH			= "initial-width";
    static final String BLOCK_INITIAL_HEIGHT		= "initial-height";
    static final String BLOCK_IMAGE					= "img";
    static final String BLOCK_MEDIA					= "media";
    static final String BLOCK_POPUP					= "popup";
    static final String BLOCK_SLIDESHOW				= "slideshow";
    static final String BLOCK_CLICK_AREA            = "clickable_area";
    static final String BLOCK_PANORAMA				= "panorama";
    static final String BLOCK_HTML					= "html";
    static final String BLOCK_HTMLTEXT 				= "htmltext";
    static final String BLOCK_IMAGESEQUENCE 		= "imagesequence";

    /**
     * The three flags share one attribute name; getBooleanFromString turns its value into the
     * choice between the shared folder and the vertical-local assets folder.
     */
    static final String HTML_SHARED_ASSET 					= "shared-asset";
    static final String IMG_SHARED_ASSET 					= "shared-asset";
    static final String HTMLTEXT_SHARED_ASSET 				= "shared-asset";

    static final String BLOCK_AD					   = "ad";

    /**
     * Knockback color and alpha are read as a pair; handleVerticalAttributes marks the vertical as
     * having knockback only when both attributes are present.
     */
    static final String KNOCKBACK_COLOR				= "knockback-color-rgb";
    static final String KNOCKBACK_ALPHA				= "knockback-alpha";
    static final String BOOKMARK_DISABLED			= "bookmark-disabled";

    static final String BLOCK_HIDE_SCROLLBAR		= "hide-scrollbar";

    /**
     * Attributes of the root vertical element, all read by handleVerticalAttributes when the root
     * element starts.
     */
    static final String 	VERTICAL_ID 		 		= "vertical-id";
    static final String 	ARTICLE_ID 					= "article-id";
    static final String 	ARTICLE_PART  				= "article-part";
    static final String 	INCLUDE_ISSUE_PREVIEW		= "include-in-issue-preview";
    static final String  	MIB_VERSION  				= "mib-version";
    static final String  	PLUGIN_VERSION				= "plugin-version";
    static final String  	ORIENTATION  				= "orientation";
    static final String  	SHARING      				= "sharing";
    static final String  	SHARING_URL					= "sharing-url";
    static final String  	TOC         			 	= "toc";
    static final String 	DEVICE   					= "device";
    static final String		TOWER_AND_DECK			    = "tower-and-deck";
    static final String		BACKGROUND_COLOR			= "background-color-rgb";
    static final String		OVERLAY	    				= "overlay";
    static final String		TOWER_FOLLOWS_DECK		    = "tower-follows-deck";

    /**
     * A deck holds slide elements and each slide holds block elements; sync-slide-id is stored on
     * the slide as plain text.
     */
    static final String DECK 			= "deck";
    static final String SLIDE 			= "slide";
    static final String SLIDE_ID 		= "slide-id";
    static final String SLIDE_HEIGHT 	= "height";
    static final String SLIDE_BACKGROUND_COLOR = "background-color-rgb";
    static final String SLIDE_BACKGROUND_ALPHA = "background-alpha";
    static final String SLIDE_SYNC_ID 	= "sync-slide-id";

    static final String TOWER 			= "tower";
    static final String VERTICAL 		= "vertical";

    /** Dual layout vertical variables **/
    static final String VERTICAL_V 		= "vertical_v";
    /**
     * Root children of a dual layout file; isDualLayout looks for both names as plain text, and
     * parse builds the alternate tower and deck from the vertical_h subtree.
     */
    static final String VERTICAL_H 		= "vertical_h";

    /**
     * Image attributes; x, y, width and height are scaled by sScaleFactor, animation-count is not.
     */
    static final String IMG_ANIMATION_COUNT = "animation-count";
    static final String IMG_SRC = "src";
    static final String IMG_TYPE = "type";
    static final String IMG_X = "x";
    static final String IMG_Y = "y";
    static final String IMG_HEIGHT = "height";
    static final String IMG_WIDTH = "width";

    static final String HTML_SRC = "src";
    static final String HTML_TRANSPARENT = "transparent";
    static final String HTML_RESIZE = "resize-on-rotate";
    static final String HTML_SCALE = "scales-page-to-fit";
    static final String HTML_ALLOW_ADDITIONAL_PARAMETERS = "allow-additional-parameters";

    /**
     * A transition element inside the tower is attached to the next tower block that ends with a
     * hang offset of -1; see sTransitionFound.
     */
    static final String TRANSITION = "transition";
    static final String TRANSITION_EASING = "easing";
    static final String TRANSITION_EFFECT = "effect";
    static final String TRANSITION_TO_SLIDE = "to-slide";

    static final String POPUP_TYPE = "type";
    static final String POPUP_TRANSITION = "transition";
    static final String POPUP_CENTER = "center";
    static final String POPUP_CLOSEBOX = "close-box";
    static final String POPUP_INITIALLY_VISIBLE = "initially-visible";
    static final String POPUP_RADIO_GROUP = "radio-group";

    /**
     * Media attributes; add-to-playlist and repeat-media-at-end are also read by preParseVertical
     * to build the playlist.
     */
    static final String MEDIA_ID = "mediaid";
    static final String MEDIA_SRC = "src";
    static final String MEDIA_PREVIEW_SRC = "previewsrc";
    static final String MEDIA_TYPE = "mediatype";
    static final String MEDIA_AUTO_START = "auto-start";
    static final String MEDIA_HIDE_AT_END = "hide-media-at-end";
    static final String MEDIA_REPEAT_AT_END = "repeat-media-at-end";
    static final String MEDIA_ADD_TO_PLAYLIST = "add-to-playlist";
    static final String MEDIA_RESTART_ON_TOGGLE = "restart-on-toggle";
    static final String MEDIA_X = "x";
    static final String MEDIA_Y = "y";
    static final String MEDIA_WIDTH = "width";
    static final String MEDIA_HEIGHT = "height";
    static final String MEDIA_SHARED_ASSET = "shared-asset";

    /**
     * Clickable area attributes; url takes precedence over html-window-url, which is only used as
     * a file name to search for in the vertical's asset subfolders.
     */
    static final String CA_ID = "id";
    static final String CA_URL = "url";
    static final String CA_TYPE = "type";
    static final String CA_X = "x";
    static final String CA_Y = "y";
    static final String CA_WIDTH = "width";
    static final String CA_HEIGHT = "height";
    static final String CA_TRIGGER = "trigger";
    static final String CA_HIGHLIGHT_COLOR = "highlight-color";
    static final String CA_HIGHLIGHT_COLOR_RGB = "highlight-color-rgb";
    static final String CA_HIGHLIGHT_ALPHA = "highlight-alpha";
    static final String CA_PREVIEW = "preview";
    static final String CA_SHARE_URL = "share-url";
    static final String CA_SHARE_FILE = "share-file";
    static final String CA_HTML_WINDOW_URL = "html-window-url";
    static final String CA_ALLOW_EXT = "allow-external-browser";

    /**
     * Slideshow attributes; each indicator color is applied only when both its RGB value and its
     * alpha are non-empty.
     */
    static final String SLIDESHOW_AUTOPLAY = "auto-play";
    static final String SLIDESHOW_AUTOPLAY_INTERVAL = "auto-play-interval";
    static final String SLIDESHOW_TRANSITION = "transition";
    static final String SLIDESHOW_LOOPING = "looping";
    static final String SLIDESHOW_TRANSITION_DURATION = "transition-duration";
    static final String SLIDESHOW_SHOW_PAGE_INDICATOR = "show-page-indicator";
    static final String SLIDESHOW_USER_SCROLLABLE = "user-scrollable";
    static final String SLIDESHOW_INDICATOR_COLOR_RGB = "indicator-color-rgb";
    static final String SLIDESHOW_INDICATOR_ALPHA = "indicator-alpha";
    static final String SLIDESHOW_CURRENT_INDICATOR_COLOR_RGB = "current-indicator-color-rgb";
    static final String SLIDESHOW_CURRENT_INDICATOR_ALPHA = "current-indicator-alpha";

    /// 360 panorama view ///
    static final String PANORAMA_MIN_FOV     		= "minimum-fov";
    /**
     * Panorama attributes are read as plain integers or booleans without scaling; the panorama's
     * images come from its nested img elements.
     */
    static final String PANORAMA_MAX_FOV     		= "maximum-fov";
    static final String PANORAMA_INITIAL_FOV 		= "initial-fov";
    static final String PANORAMA_NUM_ASSETS  		= "num-assets";
    static final String PANORAMA_ROTATE_X    		= "rotate-x";
    static final String PANORAMA_ROTATE_Y    		= "rotate-y";
    static final String PANORAMA_UP_LIMIT    		= "up-limit";
    static final String PANORAMA_DOWN_LIMIT  		= "down-limit";
    static final String PANORAMA_LEFT_LIMIT  		= "left-limit";
    static final String PANORAMA_RIGHT_LIMIT 		= "right-limit";
    static final String PANORAMA_FULLSCREEN 		= "full-screen";
    static final String PANORAMA_TAP_TO_ACTIVITATE  = "tap-to-activate-inline";
    static final String PANORAMA_USE_GYRO			= "use-gyro";

    /** html text block **/
    static final String HTMLTEXT_SRC = "src";

    /** Image Sequence block **/
    static final String IMAGESEQUENCE_NUM_ASSETS        = "num-assets";
    /**
     * Image sequence attributes; like the panorama, its frames come from nested img elements
     * resolved one at a time.
     */
    static final String IMAGESEQUENCE_TAP_ENABLED       = "tap-enabled";
    static final String IMAGESEQUENCE_SWIPE_ENABLED     = "swipe-enabled";
    static final String IMAGESEQUENCE_SWIPE_STOP_AT_FIRST_LAST = "swipe-stop-at-first-and-last-image";
    static final String IMAGESEQUENCE_AUTO_PLAY         = "auto-play";
    static final String IMAGESEQUENCE_AUTO_PLAY_DELAY   = "auto-play-delay";
    static final String IMAGESEQUENCE_AUTO_PLAY_STOP_AT_LAST = "auto-play-stop-at-last";
    static final String IMAGESEQUENCE_FPS               = "frames-per-second";
    static final String IMAGESEQUENCE_LOOP_COUNT        = "loop-count";
    static final String IMAGESEQUENCE_REVERSE_IMAGE_ORDER = "reverse-image-order";
    static final String IMAGESEQUENCE_LOOP_ENABLED      = "loop-enabled";

    /** Ad block **/
    static final String AD_TYPE = "type";
    /**
     * Ad attributes are stored as raw strings with no parsing.
     */
    static final String AD_KEY = "ad-key";
    static final String AD_PARAMETERS = "parameters";

    /** Slideshow block inside tower * */
    static final String BLOCK_SLIDESHOW_OFFSET_X =  "slideshow-offset-x";
    /**
     * Offsets of a block shown inside a slideshow are scaled and set only when present, while the
     * slide index is passed on as a raw string.
     */
    static final String BLOCK_SLIDESHOW_OFFSET_Y =  "slideshow-offset-y";
    static final String BLOCK_SLIDESHOW_SLIDE_INDEX = "slideshow-slide-index";

    /**
     * Read with Integer.parseInt, so a missing value means page 0 but a non-numeric one throws
     * NumberFormatException.
     */
    static final String PDF_PAGE_NUMBER = "pdf-page-number";

    /**
     * Deck slide blocks per vertical id, filled by addBlocksToVertical during parse. Only
     * preParseVertical creates this map, so parse relies on it having run first; otherwise the
     * deck block listener works on a null map.
     */
    private static HashMap<String, ArrayList<Block>> mVerticalBlocks;
    /**
     * Overlay flag per vertical id, recorded while CheckHelpMibStateSingleton reports state 0;
     * preParseVertical creates it only in that state.
     */
    private static HashMap<String , Boolean > mHasVerticalOverlays;
    /**
     * The same record for state 1, so isMainVerticalHasOverlay can answer for whichever state is
     * current.
     */
    private static HashMap<String , Boolean > mHasHelpVerticalOverlays;

    /**
     * Result of preParseVertical, a summary read without building the full model.
     */
    public static class VerticalInfo {
        public String mVerticalId;
        /**
         * Stays null when no media in tower blocks or deck slide blocks is marked add-to-playlist;
         * items are added in document order.
         */
        public List<PlaylistItem> mPlaylistMedia = null; // List of PlaylistItem
        /**
         * Raw, unscaled height: the larger of the summed non-hanging tower block heights and the
         * summed deck slide heights.
         */
        public float mHeight = 0.f;
    }

    /**
     * Lenient boolean: "true" and "false" in any case map as expected, null and "0" give false,
     * and any other text gives true, so "1" or "yes" is true. Boolean.valueOf, used for several
     * root flags, treats "1" as false instead.
     */
    private static boolean getBooleanFromString(String inputString)
    {
        // equalsIgnoreCase on a literal accepts a null argument and returns false, so the null
        // check can safely come after these two tests.
        if("true".equalsIgnoreCase(inputString))
            return true;
        else if("false".equalsIgnoreCase(inputString))
            return false;
        else if(inputString == null)
            return false;
        else
            return !("0".equalsIgnoreCase(inputString));
    }

    /**
     * Returns 0 for a null or non-integer value, so "12" gives 12 while "1.5" or "abc" gives 0
     * without throwing.
     */
    private static int getIntegerFromString(String inputString)
    {
        int count = 0;
        if(inputString != null)
        {
            try
            {
                count = Integer.valueOf(inputString);
            }
            catch(NumberFormatException nfe)
            {
            }
        }
        return count;
    }

    /**
     * Multiplies by the current factor and rounds to the nearest int; factor 1.5 and value 101
     * give 151.5, which rounds to 152.
     */
    private static int getScaledInteger(int value)
    {
    	return ((int) Math.round(sScaleFactor * value));
    }

    /**
     * parse sets this to the density in multi-density mode and to 1 otherwise; preParseVertical
     * does not set it, and its heights are never scaled.
     */
    static float sScaleFactor;

    /**
     * Parses an integer value and applies the current scale factor to it.
     * @param value integer value as string
     */
    public static int getScaledIntegerFromString(String value) {
        // The static field is read once so both branches use the same factor.
        final float scaleFactor = sScaleFactor;
        // A factor of 1 would return the same integer, so the multiply and round are skipped.
        if (scaleFactor == 1.0f) {
            return getIntegerFromString(value);
        }
        return getScaledInteger(
                getIntegerFromString(value));
    }

    /**
     * @param fileName Source asset file name
     * @param sharedAssetPath whether the asset lies in the shared assets folder
     * @return file Uri inside the shared assets folder or inside the vertical's assets folder
     */
    private static Uri getLocalAssetUri(String fileName,boolean sharedAssetPath) {
        if(sharedAssetPath){
            return Uri.parse(LOCAL_URI_PREFIX + sMibPath  + SHEARED_ASSETS_SEPARATOR + fileName);
        }
    	return Uri.parse(LOCAL_URI_PREFIX + sVerticalPath + ASSETS_SEPARATOR + fileName);
    }

    /**
     * @param uri Source asset uri
     * @param sharedAssetPath whether the asset lies in the shared assets folder
     * @return file Uri inside the shared assets folder or inside the vertical's assets folder
     */
    private static Uri getLocalAssetUri(Uri uri,boolean sharedAssetPath) {
        // Same as the String overload; the Uri is concatenated through its string form, so a
        // relative Uri such as "img/a.png" keeps its subfolder under the assets folder.
        if(sharedAssetPath){
            return Uri.parse(LOCAL_URI_PREFIX + sMibPath  + SHEARED_ASSETS_SEPARATOR + uri);
        }
        return Uri.parse(LOCAL_URI_PREFIX + sVerticalPath + ASSETS_SEPARATOR + uri);
    }

    private static final String LOCAL_URI_PREFIX = "file://";

    /**
     * Runs its own SAX pass over the file that collects only the vertical id, playlist media and
     * height, and resets mVerticalBlocks and the overlay map for the current state for later use
     * by parse. Returns null on IOException; a SAXException from Xml.parse propagates to the
     * caller.
     */
    public static VerticalInfo preParseVertical(String verticalXmlPath, final int orientation, final String issueGuid) throws SAXException {

        final ArrayList<Float> towerHeights = new ArrayList<>();
        final ArrayList<Float> deckHeights = new ArrayList<>();
        final VerticalInfo verticalInfo = new VerticalInfo();

        // Replaced on every pre-parse, which also drops blocks recorded for other verticals; parse
        // only adds to it.
        mVerticalBlocks = new HashMap();

        // Only the map for the current state is replaced; in any other state neither map changes.
        if(CheckHelpMibStateSingleton.Instance().getState() == 0) {
            mHasVerticalOverlays = new HashMap<String, Boolean>();
        } else if(CheckHelpMibStateSingleton.Instance().getState() == 1) {
            mHasHelpVerticalOverlays = new HashMap<String, Boolean>();
        }

        // The root start listener fires before any child element, so the id is taken from the root
        // attributes first, and handleVerticalAttributes records the overlay flag in the map just
        // created.
        RootElement root = new RootElement("vertical");
        final Vertical vertical = new Vertical();
        Element verticalElement = root;

        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                handleVerticalAttributes(vertical, attributes);
                verticalInfo.mVerticalId = vertical.getVerticalId();
            }
        });

        // For a dual layout file only the subtree for the given orientation is listened to, so
        // height and playlist describe that one layout.
        if (isDualLayout(verticalXmlPath)) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                verticalElement = root.getChild(VERTICAL_H);
            }
            else {
                verticalElement = root.getChild(VERTICAL_V);
            }
        }

        // Folder of the XML file, used to resolve relative media sources; parse derives
        // sVerticalPath the same way.
        final String basePath = verticalXmlPath.substring(0, verticalXmlPath.lastIndexOf('/'));

        // One listener serves both tower and deck media; media not marked add-to-playlist are
        // ignored.
        StartElementListener playlistListener =
                new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        if (getBooleanFromString(attributes.getValue(MEDIA_ADD_TO_PLAYLIST))) {
                            if (verticalInfo.mPlaylistMedia == null)
                                verticalInfo.mPlaylistMedia = new ArrayList<>();
                            Uri mediaUri = Uri.parse(attributes.getValue(MEDIA_SRC));
                            String scheme = mediaUri.getScheme();
                            // Anything but lowercase http or https, including no scheme at all, is
                            // taken as a file in this vertical's own assets folder; the
                            // shared-asset flag is not consulted here, unlike createMediaBlock.
                            if((scheme == null) || (!scheme.equals("http") && !scheme.equals("https"))){
                                mediaUri =  Uri.parse(LOCAL_URI_PREFIX + basePath + ASSETS_SEPARATOR + mediaUri);
                            }

                            PlaylistItem playlistItem = new PlaylistItem();
                            playlistItem.mUri = mediaUri;
                            playlistItem.mLoop = getBooleanFromString(attributes.getValue(MEDIA_REPEAT_AT_END));
                            verticalInfo.mPlaylistMedia.add(playlistItem);
                        }
                    }
        };

        // Only media directly inside tower blocks and deck slide blocks feed the playlist; media
        // inside slideshow blocks have no listener on this pass.
        Element towerBlock = verticalElement.getChild(TOWER).getChild(BLOCK);
        towerBlock.getChild(BLOCK_MEDIA).setStartElementListener(playlistListener);
        towerBlock.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Blocks carrying a hang attribute do not add to the tower height. A block without
                // hang needs a numeric height, because Float.valueOf throws on null or non-numeric
                // text.
                if (attributes.getValue(BLOCK_HANG) == null)
                    towerHeights.add(Float.valueOf(attributes.getValue(BLOCK_HEIGHT)));
            }
        });

        Element deckSlide = verticalElement.getChild(DECK).getChild(SLIDE);
        deckSlide.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Every slide adds its height, with the same need for a numeric height attribute.
                deckHeights.add(Float.valueOf(attributes.getValue(SLIDE_HEIGHT)));
            }
        });
        deckSlide.getChild(BLOCK).getChild(BLOCK_MEDIA).setStartElementListener(playlistListener);

        // parse
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(verticalXmlPath);
            // Xml.parse drives all listeners registered above; the heights are summed only after
            // the whole file has been read.
            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());

            // Tower blocks of 300 and 500 plus a hanging one of 200 sum to 800, slides of 400 and
            // 300 sum to 700, so mHeight becomes 800.
            float towerHeight = 0.f;
            float deckHeight = 0.f;
            for (Float h : towerHeights)
                towerHeight += h;
            for (Float h : deckHeights)
                deckHeight += h;
            verticalInfo.mHeight = Math.max(towerHeight, deckHeight);
        } catch(IOException ioe)
        {

            // An unreadable file yields null rather than a partial result; the finally block still
            // closes the stream.
            return null;
        }
        finally
        {
            MIBUtils.close(inputStream);
        }

        return verticalInfo;
    }
    /**
     * Checks whether the vertical xml contains both vertical_v and vertical_h tags
     * @param verticalXml path of the vertical xml file
     * @return true for a dual layout vertical
     */
    private static boolean isDualLayout(String verticalXml){
        // A plain text scan of the whole file, not an XML parse; an IOException leaves both
        // indexes at -1 and the result false.
        BufferedInputStream inputStream = null;
        int verticalV = -1, verticalH = -1;

        try
        {
            inputStream = new BufferedInputStream(new FileInputStream(verticalXml));

            StringBuffer stringBuffer = new StringBuffer();
            byte byteBuffer[] = new byte[8 * 1024];

            // Appends each read buffer as text until read reports end of stream.
            while (inputStream.read(byteBuffer) != -1) {
                stringBuffer.append(new String(byteBuffer));
            }

            // indexOf finds the names anywhere in the text, including attribute values or
            // comments, not only as element names.
            verticalV = stringBuffer.indexOf(VERTICAL_V);
            verticalH = stringBuffer.indexOf(VERTICAL_H);

        } catch(IOException ioe)
        {
            ioe.printStackTrace();
        }finally
        {
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both names must be found past index 0; if either is missing the file counts as a single
        // layout.
        return (verticalV > 0 && verticalH > 0) ? true : false;
    }

    /**
     * Builds the full model in one SAX pass. preParseVertical must have run before it, because
     * deck blocks are recorded in the map that pass creates. Returns null on IOException;
     * SAXException propagates.
     */
    public static Vertical parse (String verticalXmlPath, int orientation, boolean multiDensity, float density ,
                                 String mibPath, String issueGuid) throws SAXException
    {
        // These fields carry each element from its start listener to its end listener; clearing
        // them keeps items from an earlier parse from being attached to this one.
        sCurrentBlock = null;
        sCurrentImageBlock = null;
        sCurrentPdfBlock = null;
        sCurrentClickableAreaInfo = null;
        sCurrentMediaBlock = null;
        sCurrentHtmlBlock = null;
        sCurrentPopupInfo = null;
        sCurrentSlide = null;
        sCurrentSlideShowBlock = null;
        sCurrentTransition = null;
        sCurrentPanoramaBlock = null;
        sCurrentImageSequenceBlock = null;
        sCurrentAdBlock = null;

        // Scaled attributes are multiplied by the density only in multi-density mode; density 2
        // turns a width of 100 into 200.
        sScaleFactor = (!multiDensity) ? 1 : density;
        sMibPath = mibPath;
        // Everything before the last slash; the path must contain a slash, since lastIndexOf
        // returns -1 otherwise and substring throws.
        sVerticalPath = verticalXmlPath.substring(0,verticalXmlPath.lastIndexOf('/'));
        sIssueGuid = issueGuid;

        final Vertical vertical = new Vertical();
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(verticalXmlPath);
            HashMap<String,Block> clickReferenceHashMap = new HashMap<String, Block>();
            HashMap<String,Block> mediaReferenceHashMap = new HashMap<String, Block>();
            RootElement root = new RootElement("vertical");
            root.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    handleVerticalAttributes(vertical, attributes);
                    // The root start fires before any block, so sAtNx is set before img and pdf
                    // sources are resolved, and the vertical id is set before items copy it.
                    sAtNx = MIBUtils.getAtX(vertical.getDevice(), vertical.getMibVersion());
                }
            });
            Element verticalElem = root;
            // The file is read twice: once here by the text scan and once by the SAX parse.
            vertical.setDualLayout(isDualLayout(verticalXmlPath));
            vertical.setLayoutOrientation(orientation);

            // Both subtrees get listeners so one SAX pass fills both layouts: vertical_v feeds the
            // main tower and deck with index 1, vertical_h the alternate ones with index 2. The
            // orientation argument is only stored through setLayoutOrientation.
            if (vertical.isDualLayout()) {
                LogUtils.d("VerticalParser","Vertical is dual layout");

                Element altElem = null;
                int layout = 1;

                verticalElem = root.getChild(VERTICAL_V);
                altElem = root.getChild(VERTICAL_H);

                prepareVertical(vertical, verticalElem, clickReferenceHashMap, mediaReferenceHashMap, layout);
                if (altElem != null)
                    prepareVertical(vertical, altElem, clickReferenceHashMap, mediaReferenceHashMap, 2);
            }
            else{
                // Single layout: listeners sit directly under the root, and index 0 sends results
                // to the main tower and deck.
                prepareVertical(vertical, verticalElem, clickReferenceHashMap, mediaReferenceHashMap, 0);
            }

            // All listeners fire during this call, so both reference maps are complete only after
            // it returns.
            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
            vertical.setClickReferenceHashMap(clickReferenceHashMap);
            vertical.setMediaReferenceHashMap(mediaReferenceHashMap);
        }
        catch(IOException ioe){
            return null;
        }
        finally
        {
            MIBUtils.close(inputStream);
        }

        // Cleared after a successful parse; the next parse sets it again in its root start
        // listener.
        sAtNx = null;
        return vertical;
    }

    /** Main parsing part described here **/

    protected static void prepareVertical(final Vertical vertical, Element verticalElem, final HashMap<String, Block> clickReferenceHashMap,
                                          final HashMap<String, Block> mediaReferenceHashMap, final int layoutIndex){

        // Each listener pair below follows one pattern: start builds an item from the attributes
        // into a static current field, and end adds that item to sCurrentBlock. The same listener
        // objects are attached under tower blocks, slideshow blocks and deck blocks, so what they
        // do depends only on which block is current when they fire.
        ElementListener imageListElem = new ElementListener() {
            // Remembers at start whether the element was a pdf so end adds the matching field; one
            // instance serves every path, which works because each img element ends before the
            // next one starts.
            private int mediaKind = 0;

            @Override
            public void end() {
                for (AbstractBlockItem b : sCurrentBlock.getBlockItemList()) {
                    // If the block already holds a slideshow, the item is wrapped in its own Block
                    // sized by getActualBlockSize and added to the first slideshow found instead
                    // of to the block. This applies to img elements that come after a slideshow
                    // element in the same block; those before it are moved when the slideshow
                    // ends.
                    if (SlideShowBlock.class.isInstance(b)) {
                        // inside slideshow
                        Block block = new Block();
                        block.getBlockItemList().add(mediaKind == 1 ? sCurrentPdfBlock : sCurrentImageBlock);
                        Pair<Integer, Integer> blockSize = getActualBlockSize();
                        block.setWidth(blockSize.first);
                        block.setHeight(blockSize.second);
                        ((SlideShowBlock)b).addBlock(block);
                        return;
                    }
                }
                // outside slideshow
                if (mediaKind == 1) {
                    sCurrentBlock.getBlockItemList().add(sCurrentPdfBlock);
                } else {
                    sCurrentBlock.getBlockItemList().add(sCurrentImageBlock);
                }
            }

            @Override
            public void start(Attributes attributes) {
                String srcImage = Uri.parse(MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), sAtNx)).toString();
                // A resolved path containing ".pdf" anywhere is handled as a pdf item, everything
                // else as an image.
                if (srcImage.contains(".pdf")) {
                    mediaKind = 1;
                    sCurrentPdfBlock = createPdfBlock(vertical, attributes);
                }
                else {
                    mediaKind = 0;
                    sCurrentImageBlock = createImageBlock(vertical, attributes);
                }
            }
        };

        ElementListener clickableAreaListElem = new ElementListener() {
            @Override
            public void end() {
                // Clickable areas enter no reference map; only popups and media are indexed.
                sCurrentBlock.getBlockItemList().add(sCurrentClickableAreaInfo);
            }

            @Override
            public void start(Attributes attributes) {
                sCurrentClickableAreaInfo = createClickableAreaBlock(vertical, attributes);
            }
        };

        ElementListener mediaListElem = new ElementListener() {
            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentMediaBlock);
                // Maps the media id to its enclosing block; a later media with the same id
                // replaces the earlier entry, and a missing id is stored under a null key.
                mediaReferenceHashMap.put(sCurrentMediaBlock.getId(), sCurrentBlock);
            }

            @Override
            public void start(Attributes attributes) {
                sCurrentMediaBlock = createMediaBlock(vertical, attributes);
            }
        };

        ElementListener htmlListElem = new ElementListener() {
            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentHtmlBlock);
            }

            @Override
            public void start(Attributes attributes) {
                sCurrentHtmlBlock = createHtmlBlock(vertical, attributes);
            }
        };

        ElementListener popupListElem = new ElementListener() {
            @Override
            public void end() {
                // Runs when the popup element ends, so only image items added to the block before
                // that point are seen by the loop below.
                sCurrentBlock.setPopupInfo(sCurrentPopupInfo);
                // Keyed by block id, which createBlock generates at random when the attribute is
                // missing or empty.
                clickReferenceHashMap.put(sCurrentBlock.getId(), sCurrentBlock);
                // Every image item overwrites the popup path, so with several images the last one
                // wins.
                for (AbstractBlockItem b : sCurrentBlock.getBlockItemList()) {
                    if (ImageBlock.class.isInstance(b)) {
                        sCurrentPopupInfo.setPath(b.getUri().toString());
                    }
                }
            }

            @Override
            public void start(Attributes attributes) {
                sCurrentPopupInfo = createPopupInfo(sCurrentBlock, attributes);
            }
        };

        ElementListener slideShowListElem = new ElementListener() {
            @Override
            public void end() {
                // At this point inner slideshow blocks have already ended and sCurrentBlock is the
                // outer block again. Its ImageBlock items, from img elements that preceded the
                // slideshow, are moved into the slideshow, each wrapped in its own Block sized by
                // getActualBlockSize.
                ArrayList<AbstractBlockItem> images = new ArrayList<AbstractBlockItem>();
                // grab all subimages from current block and convert them to bolcks
                for (AbstractBlockItem b : sCurrentBlock.getBlockItemList()) {
                    if (ImageBlock.class.isInstance(b)) {
                        images.add(b);
                    }
                }
                for (int i = 0; i < images.size(); i++) {
                    Block block = new Block();
                    block.getBlockItemList().add(images.get(i));
                    Pair<Integer, Integer> blockSize = getActualBlockSize();
                    block.setWidth(blockSize.first);
                    block.setHeight(blockSize.second);
                    sCurrentSlideShowBlock.addBlock(block);
                }
                // removeAll followed by add leaves the slideshow as the block's item in place of
                // the moved images.
                sCurrentBlock.getBlockItemList().removeAll(images);
                sCurrentBlock.getBlockItemList().add(sCurrentSlideShowBlock);
            }

            @Override
            public void start(Attributes attributes) {
                sCurrentSlideShowBlock = createSlideShowBlock(attributes);
            }
        };

        ElementListener panoramaListElem = new ElementListener() {
            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentPanoramaBlock);
            }

            @Override
            public void start(Attributes attributes) {
                sCurrentPanoramaBlock = createPanoramaBlock(attributes);
            }
        };

        ElementListener panoramaImgListElem = new ElementListener() {
            @Override
            public void start(Attributes attributes) {

                // Panorama and image sequence images pass null rather than sAtNx to
                // getCorrectImagePath; only results without a scheme become local asset Uris.
                Uri imageUri = Uri.parse(MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC),null));
                if(imageUri.getScheme()==null){
                    imageUri = getLocalAssetUri(imageUri,getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET)));
                }
                // Images are appended in document order.
                sCurrentPanoramaBlock.addImagePath(imageUri.toString());
            }
            @Override
            public void end() { }
        };

        ElementListener htmlTextListElem = new ElementListener() {
            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentHtmlTextBlock);
            }

            @Override
            public void start(Attributes attributes) {
                sCurrentHtmlTextBlock = createHtmlTextBlock(attributes);
            }
        };

        ElementListener imageSequenceListElem = new ElementListener() {
            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentImageSequenceBlock);
            }

            @Override
            public void start(Attributes attributes) {
                sCurrentImageSequenceBlock = createImageSequenceBlock(attributes);
            }
        };

        ElementListener imageSequenceImgListElem = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                Uri imageUri = Uri.parse(MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC),null));
                if(imageUri.getScheme()==null){
                    imageUri = getLocalAssetUri(imageUri,getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET)));
                }
                sCurrentImageSequenceBlock.addImagePath(imageUri.toString());
            }
            @Override
            public void end() { }
        };
        
        ElementListener adListElem = new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                sCurrentAdBlock = createAdBlock(attributes);
            }

            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentAdBlock);
            }
        };

        // Tower setup: top-level blocks, their item children, one level of blocks inside a
        // slideshow, and transitions between blocks.
        Element enclosingElement = verticalElem.getChild(TOWER);
        final Element block = enclosingElement.getChild(BLOCK);
        Element transition_tower = enclosingElement.getChild(TRANSITION);

        block.setElementListener(new ElementListener() {
            @Override
            public void end() {
                Tower tower;

                // Picks the tower for this layout and creates it on first use, so a vertical with
                // no tower blocks keeps a null tower.
                if (vertical.isDualLayout()) {
                    // We've got dual layout
                    if (layoutIndex == 2) {
                        // Landscape orientation
                        tower = vertical.getAltTower();

                        if (tower == null) {
                            tower = new Tower();
                            vertical.setAltTower(tower);
                        }
                    }
                    else {
                        // Portrait orientation
                        tower = vertical.getTower();

                        if (tower == null) {
                            tower = new Tower();
                            vertical.setTower(tower);
                        }
                    }
                }
                else {
                    // Single layout
                    tower = vertical.getTower();

                    if (tower == null) {
                        tower = new Tower();
                        vertical.setTower(tower);
                    }
                }

                // A pending transition attaches only to a block whose hang offset is -1; a hanging
                // block leaves it pending for the next block, and the flag is cleared once it is
                // used.
                if (sTransitionFound && sCurrentBlock.getHangOffset() == -1) {
                    sCurrentBlock.setTransition(sCurrentTransition);
                    sTransitionFound = false;
                }

                // Blocks join the tower in the order their elements end.
                tower.getBlockList().add(sCurrentBlock);
            }

            @Override
            public void start(Attributes attributes) {
                // Top-level tower blocks are not recorded in mVerticalBlocks; only deck slide
                // blocks are.
                sCurrentBlock = createBlock(vertical, attributes);
            }
        });

        // Handles block elements nested in a slideshow: the outer block is saved and the inner one
        // becomes current, so item listeners fill the inner block.
        ElementListener innerBlockListElem = new ElementListener() {
            // A single saved block, not a stack, so exactly one level of nesting is restored; the
            // registered element paths nest no deeper.
            public Block previousBlock;

            @Override
            public void end() {
                // Inner blocks are added to the slideshow being built, then the outer block
                // becomes current again for its remaining children.
                sCurrentSlideShowBlock.addBlock(sCurrentBlock);
                sCurrentBlock = previousBlock;
            }

            @Override
            public void start(Attributes attributes) {
                previousBlock = sCurrentBlock;
                sCurrentBlock = createBlock(vertical, attributes);
            }
        };

        // tower
        Element img = block.getChild(BLOCK_IMAGE);
        // Child elements of a tower block; each kind gets the shared listener defined above.
        Element clickableArea = block.getChild(BLOCK_CLICK_AREA);
        Element media = block.getChild(BLOCK_MEDIA);
        Element html = block.getChild(BLOCK_HTML);
        Element popup = block.getChild(BLOCK_POPUP);
        Element slideShow = block.getChild(BLOCK_SLIDESHOW);
        Element htmltext = block.getChild(BLOCK_HTMLTEXT);
        Element panorama = block.getChild(BLOCK_PANORAMA);
        Element imagesequence = block.getChild(BLOCK_IMAGESEQUENCE);
        Element ad = block.getChild(BLOCK_AD);

        img.setElementListener(imageListElem);
        clickableArea.setElementListener(clickableAreaListElem);
        media.setElementListener(mediaListElem);
        html.setElementListener(htmlListElem);
        popup.setElementListener(popupListElem);
        slideShow.setElementListener(slideShowListElem);
        htmltext.setElementListener(htmlTextListElem);
        panorama.setElementListener(panoramaListElem);
        imagesequence.setElementListener(imageSequenceListElem);
        ad.setElementListener(adListElem);

        // Blocks inside a tower slideshow get the same item listeners but no slideshow listener of
        // their own.
        final Element slideBlock = slideShow.getChild(BLOCK);
        slideBlock.setElementListener(innerBlockListElem);

        Element imgSlide = slideBlock.getChild(BLOCK_IMAGE);
        Element clickableAreaSlide = slideBlock.getChild(BLOCK_CLICK_AREA);
        Element mediaSlide = slideBlock.getChild(BLOCK_MEDIA);
        Element htmlSlide = slideBlock.getChild(BLOCK_HTML);
        Element popupSlide = slideBlock.getChild(BLOCK_POPUP);
        Element htmlTextSlide = slideBlock.getChild(BLOCK_HTMLTEXT);
        Element panoramaSlide = slideBlock.getChild(BLOCK_PANORAMA);
        Element imagesequenceSlide = slideBlock.getChild(BLOCK_IMAGESEQUENCE);
        Element adSlide = slideBlock.getChild(BLOCK_AD);

        imgSlide.setElementListener(imageListElem);
        clickableAreaSlide.setElementListener(clickableAreaListElem);
        mediaSlide.setElementListener(mediaListElem);
        htmlSlide.setElementListener(htmlListElem);
        popupSlide.setElementListener(popupListElem);
        htmlTextSlide.setElementListener(htmlTextListElem);
        panoramaSlide.setElementListener(panoramaListElem);
        imagesequenceSlide.setElementListener(imageSequenceListElem);
        adSlide.setElementListener(adListElem);

        // listen for sCurrentPanoramaBlock images;
        panorama.getChild(BLOCK_IMAGE).setElementListener(panoramaImgListElem);

        // listen for sCurrentImageSequenceBlock images 
        imagesequence.getChild(BLOCK_IMAGE).setElementListener(imageSequenceImgListElem);

        // listen for tower transition
        transition_tower.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Held until the next qualifying tower block ends; a second transition before then
                // replaces the first.
                sCurrentTransition = createTransition(attributes);
                sTransitionFound = true;
            }
        });

        // deck
        enclosingElement = verticalElem.getChild(DECK);
        // Deck setup mirrors the tower: slides, their blocks, those blocks' items and one level of
        // blocks inside a slideshow.
        Element slideDeck = enclosingElement.getChild(SLIDE);
        slideDeck.setElementListener(new ElementListener() {
            @Override
            public void end() {
                Deck deck;

                // Same layout choice as the tower, creating the deck when its first slide ends.
                if (vertical.isDualLayout()) {
                    // We've got dual layout
                    if (layoutIndex == 2) {
                        // Landscape orientation
                        deck = vertical.getAltDeck();

                        if (deck == null) {
                            deck = new Deck();
                            vertical.setAltDeck(deck);
                        }
                    }
                    else {
                        // Portrait orientation
                        deck = vertical.getDeck();

                        if (deck == null) {
                            deck = new Deck();
                            vertical.setDeck(deck);
                        }
                    }
                }
                else {
                    // Single layout
                    deck = vertical.getDeck();

                    if (deck == null) {
                        deck = new Deck();
                        vertical.setDeck(deck);
                    }
                }
                // Slides join the deck in document order.
                deck.getSlideList().add(sCurrentSlide);
            }

            @Override
            public void start(Attributes attributes) {
                sCurrentSlide = createSlideBlock(attributes);
            }
        });

        final Element blockSlide = slideDeck.getChild(BLOCK);
        blockSlide.setElementListener(new ElementListener() {
            @Override
            public void end() {
                sCurrentSlide.getBlockList().add(sCurrentBlock);
            }

            @Override
            public void start(Attributes attributes) {
                sCurrentBlock = createBlock(vertical, attributes);
                // Unlike tower blocks, each deck slide block is also recorded under the vertical
                // id in mVerticalBlocks when it starts; the same object is stored, so items added
                // later are visible there too.
                addBlocksToVertical(vertical.getVerticalId(),sCurrentBlock);
            }
        });

        Element imgSlideInDeck = blockSlide.getChild(BLOCK_IMAGE);
        Element clickableAreaSlideInDeck = blockSlide.getChild(BLOCK_CLICK_AREA);
        Element mediaSlideInDeck = blockSlide.getChild(BLOCK_MEDIA);
        Element htmlSlideInDeck = blockSlide.getChild(BLOCK_HTML);
        Element popupSlideInDeck = blockSlide.getChild(BLOCK_POPUP);
        Element slideShowSlideInDeck = blockSlide.getChild(BLOCK_SLIDESHOW);
        Element htmlTextSlideInDeck = blockSlide.getChild(BLOCK_HTMLTEXT);
        Element panoramaSlideInDeck = blockSlide.getChild(BLOCK_PANORAMA);
        Element imageSequenceSlideInDeck = blockSlide.getChild(BLOCK_IMAGESEQUENCE);
        Element adSlideInDeck = blockSlide.getChild(BLOCK_AD);

        // Deck slide blocks also get the slideshow listener, so slideshows work in deck blocks as
        // they do in tower blocks.
        imgSlideInDeck.setElementListener(imageListElem);
        clickableAreaSlideInDeck.setElementListener(clickableAreaListElem);
        mediaSlideInDeck.setElementListener(mediaListElem);
        htmlSlideInDeck.setElementListener(htmlListElem);
        popupSlideInDeck.setElementListener(popupListElem);
        slideShowSlideInDeck.setElementListener(slideShowListElem);
        htmlTextSlideInDeck.setElementListener(htmlTextListElem);
        panoramaSlideInDeck.setElementListener(panoramaListElem);
        imageSequenceSlideInDeck.setElementListener(imageSequenceListElem);
        adSlideInDeck.setElementListener(adListElem);

        // inner slideshow deck
        final Element blockSlideShowInDeck = slideShowSlideInDeck.getChild(BLOCK);
        // The tower and deck share one inner-block listener instance, which works because only one
        // nested block is open at any time.
        blockSlideShowInDeck.setElementListener(innerBlockListElem);

        Element imgSlideInDeckInDeck = blockSlideShowInDeck.getChild(BLOCK_IMAGE);
        Element clickableAreaSlideInDeckInDeck = blockSlideShowInDeck.getChild(BLOCK_CLICK_AREA);
        Element mediaSlideInDeckInDeck = blockSlideShowInDeck.getChild(BLOCK_MEDIA);
        Element htmlSlideInDeckInDeck = blockSlideShowInDeck.getChild(BLOCK_HTML);
        Element popupSlideInDeckInDeck = blockSlideShowInDeck.getChild(BLOCK_POPUP);
        Element htmlTextSlideInDeckInDeck = blockSlideShowInDeck.getChild(BLOCK_HTMLTEXT);
        Element panoramaSlideInDeckInDeck = blockSlideShowInDeck.getChild(BLOCK_PANORAMA);
        Element imagesequenceSlideInDeckInDeck = blockSlideShowInDeck.getChild(BLOCK_IMAGESEQUENCE);
        Element adSlideInDeckInDeck = blockSlideShowInDeck.getChild(BLOCK_AD);

        imgSlideInDeckInDeck.setElementListener(imageListElem);
        clickableAreaSlideInDeckInDeck.setElementListener(clickableAreaListElem);
        mediaSlideInDeckInDeck.setElementListener(mediaListElem);
        htmlSlideInDeckInDeck.setElementListener(htmlListElem);
        popupSlideInDeckInDeck.setElementListener(popupListElem);
        htmlTextSlideInDeckInDeck.setElementListener(htmlTextListElem);
        // Panoramas and image sequences in these nested blocks get no img listener, so they
        // collect no image paths; the same holds inside tower slideshows.
        panoramaSlideInDeckInDeck.setElementListener(panoramaListElem);
        imagesequenceSlideInDeckInDeck.setElementListener(imageSequenceListElem);
        adSlideInDeckInDeck.setElementListener(adListElem);

        // listen for sCurrentPanoramaBlock images;
        panoramaSlideInDeck.getChild(BLOCK_IMAGE).setElementListener(panoramaImgListElem);

        // listen for sCurrentImageSequenceBlock images;
        imageSequenceSlideInDeck.getChild(BLOCK_IMAGE).setElementListener(imageSequenceImgListElem);
    }

    /**
     * Copies the root attributes onto the vertical. Flags read with Boolean.valueOf are true only
     * for "true" in any case, while those read with getBooleanFromString also accept "1" and other
     * text that is not "0". At the end the overlay flag is recorded under the vertical id in the
     * map for the current CheckHelpMibStateSingleton state, but only if preParseVertical created
     * that map.
     */
    private static void handleVerticalAttributes (final Vertical vertical, final Attributes attributes) {
        // basic vertical is <vertical-id>
        vertical.setVerticalId(attributes.getValue(VERTICAL_ID));
        vertical.setArticleId(attributes.getValue(ARTICLE_ID));
        vertical.setArticlePart(attributes.getValue(ARTICLE_PART));
        vertical.setIncludedInIssuePreview(Boolean.valueOf(attributes.getValue(INCLUDE_ISSUE_PREVIEW)));
        vertical.setMibVersion(attributes.getValue(MIB_VERSION));
        vertical.setPluginVersion(attributes.getValue(PLUGIN_VERSION));

        vertical.setBookmarkDisabled(Boolean.valueOf(attributes.getValue(BOOKMARK_DISABLED)));
        vertical.setOverlay(Boolean.valueOf(attributes.getValue(OVERLAY)));

        // 0 = auto, 1 = portrait, 2 = landscape
        String orientation = attributes.getValue(ORIENTATION);
        // Missing or auto gives 0, portrait 1, landscape 2; any other value leaves the orientation
        // unchanged.
        if((orientation == null) || (orientation.equalsIgnoreCase("auto"))){
            vertical.setOrientation(0);
        }
        else if(orientation.equalsIgnoreCase("landscape")){
            vertical.setOrientation(2);
        }
        else if(orientation.equalsIgnoreCase("portrait")){
            vertical.setOrientation(1);

        }

        vertical.setSharingEnabled(Boolean.valueOf(attributes.getValue(SHARING)));

        try
        {
            // A value java.net.URL accepts, such as one with an http scheme, becomes the sharing
            // URL; one it rejects, such as a bare file name, goes to the catch branch.
            URL tempSharingURL = new URL(attributes.getValue(SHARING_URL));
            vertical.setSharingURL(tempSharingURL);
        }
        catch(MalformedURLException e)
        {
            // With sharing off, a rejected value only clears the sharing URL.
            if (Boolean.valueOf(attributes.getValue(SHARING)))
            {
                // With sharing on and a non-empty value, the value is kept as the custom sharing
                // URL, and if it names an existing file in the assets folder under sVerticalPath,
                // that file's path is kept as well; only parse sets sVerticalPath.
                if(!TextUtils.isEmpty(attributes.getValue(SHARING_URL))
                        && (attributes.getValue(SHARING_URL).length() > 0)){
                    vertical.setCustomSharingURL(attributes.getValue(SHARING_URL));

                    Uri url = Uri.parse(LOCAL_URI_PREFIX + sVerticalPath + ASSETS_SEPARATOR + attributes.getValue(SHARING_URL));
                    File f = new File(url.getPath());
                    if(f.exists()){
                        vertical.setVerticalCustomSharingURL(f.toString());
                    }
                }
            }
            else
                vertical.setSharingURL(null);

        }

        vertical.setTOC(Boolean.valueOf(attributes.getValue(TOC)));
        vertical.setDevice(attributes.getValue(DEVICE));
        /** Set up vertical **/
        vertical.setDoubleTapEnabled(!(getBooleanFromString(attributes.getValue(TOWER_AND_DECK))));
        // Both flags go through getBooleanFromString; double tap stays enabled unless
        // tower-and-deck is set.
        vertical.setTowerFollowsDeck(getBooleanFromString(attributes.getValue(TOWER_FOLLOWS_DECK)));
        vertical.setBackgroundColor(MIBUtils.parseRGBColor(attributes.getValue(BACKGROUND_COLOR)));
        String knockbackColor = attributes.getValue(KNOCKBACK_COLOR);
        vertical.setKnockbackColor(MIBUtils.parseRGBColor(knockbackColor));
        String knockbackAlpha = attributes.getValue(KNOCKBACK_ALPHA);

        // A missing alpha means 0; a non-numeric one throws NumberFormatException from
        // Float.parseFloat.
        vertical.setKnockbackAlpha(knockbackAlpha !=null ? Float.parseFloat(knockbackAlpha): 0.f);
        // Knockback counts only when both the color and alpha attributes exist.
        vertical.setHasKnockBack( knockbackAlpha != null && knockbackColor != null);

        //Vertical has overlays
        if((mHasVerticalOverlays != null) && (CheckHelpMibStateSingleton.Instance().getState() == 0))
            mHasVerticalOverlays.put(attributes.getValue(VERTICAL_ID), Boolean.valueOf(attributes.getValue(OVERLAY)));
        else if((mHasHelpVerticalOverlays != null) && (CheckHelpMibStateSingleton.Instance().getState() == 1))
            mHasHelpVerticalOverlays.put(attributes.getValue(VERTICAL_ID), Boolean.valueOf(attributes.getValue(OVERLAY)));
    }

    /**
     * Appends the block to the list for this vertical id, creating the list when the id is new or
     * mapped to null; put stores the same list back, so an existing list just grows.
     */
    private static void addBlocksToVertical (String verticalId, Block block){
        ArrayList<Block> blockList;
        if(mVerticalBlocks.containsKey(verticalId)){
            blockList = mVerticalBlocks.get(verticalId);

            if(blockList == null)
                blockList = new ArrayList<Block>();
            blockList.add(block);
        }else{
            blockList = new ArrayList<Block>();
            blockList.add(block);
        }

        mVerticalBlocks.put(verticalId, blockList);
    }
    /**
     * Set by the tower transition listener and cleared by the tower block end listener that
     * attaches sCurrentTransition.
     */
    static boolean sTransitionFound = false;
    /** Create transition block **/
    private static Transition createTransition(Attributes attributes) {
        // Effect and easing are mapped by Transition's own string parsers; the target slide id is
        // kept as text.
        Transition item = new Transition();

        item.setEffect(Transition.getEffectFromString(attributes.getValue(TRANSITION_EFFECT)));
        item.setEasing( Transition.getEasingFromString(attributes.getValue(TRANSITION_EASING)));
        item.setTarget(attributes.getValue(TRANSITION_TO_SLIDE));

        return item;
    }

    /** Create slide block **/
    private static Slide createSlideBlock(Attributes attributes) {
        Slide slide = new Slide();
        slide.setId(attributes.getValue(SLIDE_ID));
        // Slide height is scaled the same way as block sizes.
        slide.setHeight(getScaledIntegerFromString(attributes.getValue(SLIDE_HEIGHT)));

        // With both color and alpha an ARGB color is built; otherwise the RGB value alone is
        // passed on, which may be null.
        if(attributes.getValue(SLIDE_BACKGROUND_COLOR) != null &&
                attributes.getValue(SLIDE_BACKGROUND_ALPHA) != null) {
            slide.setBackgroundColor(MIBUtils.parseARGBColor(attributes.getValue(SLIDE_BACKGROUND_ALPHA),
                    attributes.getValue(SLIDE_BACKGROUND_COLOR)));
        }
        else
            slide.setBackgroundColor(MIBUtils.parseRGBColor(attributes.getValue(SLIDE_BACKGROUND_COLOR)));


        slide.setSyncSlideId( attributes.getValue(SLIDE_SYNC_ID));

        return slide;
    }

    /** Create block itself**/
    /* Parent block could be Slide or Tower or sCurrentSlideShowBlock itself*/
    private static Block createBlock(Vertical vertical, Attributes attributes) {
        // Reads one block element. Sizes and margins are scaled, and the derived defaults below
        // use the scaled values, so they must be computed after setMargins.
        Block block = new Block();

        // A missing or empty id gets a random one from ViewIdGenerator, so popup lookups by id
        // always have a key.
        if(attributes.getValue(BLOCK_ID) != null &&
                !attributes.getValue(BLOCK_ID).equals("")){
            block.setId(attributes.getValue(BLOCK_ID));
        }else{
            block.setId(ViewIdGenerator.randomIdGenerator());
        }
        block.setType(Block.getBlockTypeFromString(attributes.getValue(BLOCK_TYPE)));
        block.setHeight(getScaledIntegerFromString(attributes.getValue(BLOCK_HEIGHT)));
        block.setWidth(getScaledIntegerFromString(attributes.getValue(BLOCK_WIDTH)));

        // Set only when the attribute exists; otherwise the block keeps Block's own default, which
        // the tower transition check compares with -1.
        if (attributes.getValue(BLOCK_HANG) != null)
            block.setHangOffset(getScaledIntegerFromString(attributes.getValue(BLOCK_HANG)));

        block.setMargins(
                getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_LEFT)),
                getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_TOP)),
                getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_RIGHT)),
                getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_BOTTOM)));
        block.setSnapType( Block.getSnapTypeFromString(attributes.getValue(BLOCK_SNAP)));
        block.setPinning(Block.getPinningFromString(attributes.getValue(BLOCK_PIN_TO)));
        block.setVerticalPinning(Block.getPinningFromString(attributes.getValue(BLOCK_VPIN_TO)));

        block.setPinningEdge(Block.getPinningEdgeFromString(attributes.getValue(BLOCK_PINNING_EDGE)));
        block.setVerticalPinningEdge(Block.getPinningEdgeFromString(attributes.getValue(BLOCK_VPINNING_EDGE)));
        block.setBackgroundColor(MIBUtils.parseRGBColor(attributes.getValue(BLOCK_BACKGROUND_COLOR)));

        // Max zoom defaults to 1.0
        String str = attributes.getValue(BLOCK_MAX_ZOOM);
        // A non-numeric max-zoom throws NumberFormatException from Float.parseFloat.
        block.setMaxZoom((str != null) ? Float.parseFloat(str) : 1.0f);

        block.setPagedContent(getBooleanFromString(attributes.getValue(BLOCK_PAGED_CONTENT)));

        str = attributes.getValue(BLOCK_CONTENT_WIDTH);
        // Defaults to the width inside the horizontal margins: width 400 with margins 20 and 30
        // gives 350; content height works the same way with the top and bottom margins.
        int defaultValue = block.getWidth() - (block.getMarginLeft() + block.getMarginRight());
        block.setContentWidth((str != null) ? getScaledIntegerFromString(str) : defaultValue);

        str = attributes.getValue(BLOCK_CONTENT_HEIGHT);
        defaultValue = block.getHeight() - (block.getMarginTop() + block.getMarginBottom());
        block.setContentHeight((str != null) ? getScaledIntegerFromString(str) : defaultValue);

        // Missing initial x or y reads as 0.
        block.setInitialX(getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_X)));
        block.setInitialY(getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_Y)));

        // initial width/height only set if having zoom; otherwise not set and always block width
        int initialWidth = block.getWidth() - (block.getMarginLeft() + block.getMarginRight());
        int initialHeight = block.getHeight() - (block.getMarginTop() + block.getMarginBottom());

        // With max zoom above 1 the initial size comes from the attributes, each reading 0 when
        // absent; otherwise it stays the size inside the margins, such as 350 for the block above.
        if (block.getMaxZoom() > 1.0f) {
            initialWidth = getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_WIDTH));
            initialHeight = getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_HEIGHT));
        }
        block.setInitialWidth(initialWidth);
        block.setInitialHeight(initialHeight);

        // Replaces the background color set earlier: ARGB when both color and alpha exist, RGB
        // otherwise.
        if(attributes.getValue(BLOCK_BACKGROUND_COLOR) != null &&
                attributes.getValue(BLOCK_BACKGROUND_ALPHA) != null) {
            block.setBackgroundColor(MIBUtils.parseARGBColor(attributes.getValue(BLOCK_BACKGROUND_ALPHA),
                    attributes.getValue(BLOCK_BACKGROUND_COLOR)));
        }
        else
            block.setBackgroundColor(MIBUtils.parseRGBColor(attributes.getValue(BLOCK_BACKGROUND_COLOR)));


        // Offsets are set only when present, so absent ones keep Block's defaults.
        if (attributes.getValue(BLOCK_SLIDESHOW_OFFSET_X) != null)
            block.setSlideShowOffsetX(getScaledIntegerFromString(attributes.getValue(BLOCK_SLIDESHOW_OFFSET_X)));

        if (attributes.getValue(BLOCK_SLIDESHOW_OFFSET_Y) != null)
            block.setSlideShowOffsetY(getScaledIntegerFromString(attributes.getValue(BLOCK_SLIDESHOW_OFFSET_Y)));

        block.setSlideIndex(attributes.getValue(BLOCK_SLIDESHOW_SLIDE_INDEX));

        // Uses getBooleanFromString, so "1" hides the scrollbar while a missing value does not.
        block.setHideScrollbar(getBooleanFromString(attributes.getValue(BLOCK_HIDE_SCROLLBAR)));

        return block;
    }

    /**
     * Value from MIBUtils.getAtX for the vertical's device and mib-version, set in parse's root
     * start listener and passed to getCorrectImagePath for img and pdf sources; null again after a
     * successful parse.
     */
    static String sAtNx;

    /** Create image block, which could be sCurrentSlideShowBlock or just one image per Block / sCurrentSlideShowBlock **/
    private  static ImageBlock createImageBlock(Vertical vertical, Attributes attributes) {
        ImageBlock item = new ImageBlock();
        // The src is first adjusted by getCorrectImagePath with sAtNx; a result with a scheme is
        // used as is.
        Uri uri = Uri.parse(MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), sAtNx));
        
        if(uri.getScheme()==null){
            // Relative paths become local asset Uris, in the shared or the vertical folder
            // according to shared-asset.
            uri = getLocalAssetUri(uri,getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET)));

            File f = new File(uri.getPath());
            // If no file exists at that path, the path is replaced by what
            // MIBUtils.thumbnailValidate returns for it, with the file prefix added back.
            if(!f.exists()){
            	uri = Uri.parse(LOCAL_URI_PREFIX + MIBUtils.thumbnailValidate(uri.getPath(),4));
            }
        }

        item.setUri(uri);
        item.setType(ImageBlock.getTypeFromString(attributes.getValue(IMG_TYPE)));
        // animation-count is not scaled; missing means 0.
        item.setAnimationCount(getIntegerFromString(attributes.getValue(IMG_ANIMATION_COUNT)));
        item.setX(getScaledIntegerFromString(attributes.getValue(IMG_X)));
        item.setY(getScaledIntegerFromString(attributes.getValue(IMG_Y)));
        item.setHeight(getScaledIntegerFromString(attributes.getValue(IMG_HEIGHT)));
        item.setWidth(getScaledIntegerFromString(attributes.getValue(IMG_WIDTH)));

        return item;
    }

    /** Create pdf block, which could be sCurrentSlideShowBlock or just one pdf per Block / sCurrentSlideShowBlock **/
    private static PdfBlock createPdfBlock(Vertical vertical, Attributes attributes) {
        PdfBlock item = new PdfBlock();
        Uri uri = Uri.parse(MIBUtils.getCorrectImagePath(attributes.getValue(MEDIA_SRC), sAtNx));
        // A missing page means 0; a non-numeric page throws NumberFormatException from
        // Integer.parseInt.
        int page = (attributes.getValue(PDF_PAGE_NUMBER) != null ? Integer.parseInt(attributes.getValue(PDF_PAGE_NUMBER)) : 0);

        // Same resolution and missing-file fallback as createImageBlock.
        if (uri.getScheme()==null){
            uri = getLocalAssetUri(uri,getBooleanFromString(attributes.getValue(MEDIA_SHARED_ASSET)));

            File f = new File(uri.getPath());
            if(!f.exists()){
                uri = Uri.parse(LOCAL_URI_PREFIX + MIBUtils.thumbnailValidate(uri.getPath(), 4));
            }
        }

        item.setUri(uri);
        item.setPageNumber(page);
        item.setType(PdfBlock.getTypeFromString(attributes.getValue(IMG_TYPE)));
        item.setAnimationCount(getIntegerFromString(attributes.getValue(IMG_ANIMATION_COUNT)));
        item.setX(getScaledIntegerFromString(attributes.getValue(IMG_X)));
        item.setY(getScaledIntegerFromString(attributes.getValue(IMG_Y)));
        item.setHeight(getScaledIntegerFromString(attributes.getValue(IMG_HEIGHT)));
        item.setWidth(getScaledIntegerFromString(attributes.getValue(IMG_WIDTH)));
        // The item also keeps the vertical id and the shared-asset flag itself.
        item.setSharedAssetVerticalId(vertical.getVerticalId());
        item.setSharedAsset(getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET)));

        return item;
    }

    /** Create clickable area block, which give ability to share image **/
    private static ClickableAreaBlock createClickableAreaBlock(Vertical vertical, Attributes attributes) {
        // Reads one clickable area; besides its own attributes it copies the issue guid, vertical
        // id, sMibPath and the vertical's assets folder from the parse-wide state.
        ClickableAreaBlock clickableArea = new ClickableAreaBlock();
        clickableArea.setX(getScaledIntegerFromString(attributes.getValue(CA_X)));
        clickableArea.setY(getScaledIntegerFromString(attributes.getValue(CA_Y)));
        clickableArea.setHeight(getScaledIntegerFromString(attributes.getValue(CA_HEIGHT)));
        clickableArea.setWidth(getScaledIntegerFromString(attributes.getValue(CA_WIDTH)));
        clickableArea.setIssueGuid(sIssueGuid);
        clickableArea.setVerticalId(vertical.getVerticalId());
        clickableArea.setMibPath(sMibPath);
        clickableArea.setPreview(getBooleanFromString(attributes.getValue(CA_PREVIEW)));
        clickableArea.setShareUrl(attributes.getValue(CA_SHARE_URL));
        clickableArea.setPathToVerticalAssets(sVerticalPath+ASSETS_SEPARATOR);
        clickableArea.setShareFile(attributes.getValue(CA_SHARE_FILE)); 
        
        // Custom share path: the vertical's sharing URL when non-empty, else its custom sharing
        // URL if that names an existing file in the assets folder, else nothing is set.
        if((vertical.getSharingURL() != null) &&
           (vertical.getSharingURL().toString().length() > 0))
        {
            clickableArea.setCustomSharePath(vertical.getSharingURL().toString());
        }
        else if(!TextUtils.isEmpty(vertical.getCustomSharingURL()) &&
                    (vertical.getCustomSharingURL().length() > 0)){

            Uri url = Uri.parse(LOCAL_URI_PREFIX + sVerticalPath + ASSETS_SEPARATOR +  vertical.getCustomSharingURL());
            File f = new File(url.getPath());
            if(f.exists()){
                clickableArea.setCustomSharePath(f.toString());
            }

        }


        // A url attribute is used as given, with no local resolution.
        String url = attributes.getValue(CA_URL);
        if (url != null) {
            clickableArea.setUri(Uri.parse(url));
        }
        else {
            String strWindowUrl = attributes.getValue(CA_HTML_WINDOW_URL);
                       
            // Without url, html-window-url is matched by its last path segment; "pages/menu.html"
            // gives "menu.html".
            if (strWindowUrl != null && strWindowUrl.length() > 0) {
                url = strWindowUrl;
                String[] temp = url.split("/");        
                
                // Only files inside subfolders of the assets folder are searched; files directly
                // in the assets folder are skipped.
                Uri imgPath = Uri.parse(LOCAL_URI_PREFIX + sVerticalPath + ASSETS_SEPARATOR);

                File f = new File(imgPath.getPath());
                if(f.exists())
                {
                    File fList[] = f.listFiles();
                    
                    for(int i = 0; i < fList.length; i++) 
                    {
                       File pes = fList[i];
                       if(pes.isDirectory())
                       {
                           File f1 = new File( pes.toString() );
                           if(f1.exists())
                           {
                             File fList1[] = f1.listFiles();
                                   
                             for(int j = 0; j < fList1.length; j++)
                             {
                                 String str = fList1[j].toString();
                                 // The whole file path is tested with contains, so a folder name
                                 // or a longer file name containing the segment also matches.
                                 if( str.contains(temp[temp.length-1]) )
                                 {
                                     clickableArea.setUri(Uri.parse(str));
                                     // Setting both loop indexes to their limits ends both loops
                                     // after the first match.
                                     i = fList.length;
                                     j = fList1.length;
                                 }
                             }
                           }
                       }
                    }
                }
            }
        }
        clickableArea.setAllowExternalBrowser(getBooleanFromString(attributes.getValue(CA_ALLOW_EXT)));
        clickableArea.setClickableAreaType(ClickableAreaBlock.getClickableAreaTypeFromString(attributes.getValue(CA_TYPE)));
        // A missing or unrecognized trigger falls back to Tap.
        ClickableAreaBlock.ClickableAreaTrigger trigger = ClickableAreaBlock.getClickableAreaTriggerFromString(attributes.getValue(CA_TRIGGER));
        if(trigger == null) {
            trigger = ClickableAreaBlock.ClickableAreaTrigger.Tap;
        }
        clickableArea.setTrigger(trigger);
        clickableArea.setId(attributes.getValue(CA_ID));
        // Highlight color: ARGB with both color and alpha, RGB with color alone, and left unset
        // when no color is given.
        if(attributes.getValue(CA_HIGHLIGHT_COLOR_RGB) != null &&
                attributes.getValue(CA_HIGHLIGHT_ALPHA) != null) {
            clickableArea.setHighlightColor(MIBUtils.parseARGBColor(attributes.getValue(CA_HIGHLIGHT_ALPHA),
                    attributes.getValue(CA_HIGHLIGHT_COLOR_RGB)));

        }
        else if(attributes.getValue(CA_HIGHLIGHT_COLOR_RGB) != null) {
            clickableArea.setHighlightColor(MIBUtils.parseRGBColor(attributes.getValue(CA_HIGHLIGHT_COLOR_RGB)));
        }

        return clickableArea;
    }
    
    /** Create audio/video blocks **/
    private static MediaBlock createMediaBlock(Vertical vertical, Attributes attributes) {
        // Sources with an http or https scheme, in any case, stay remote; all others become local
        // asset Uris, shared or per vertical.
        Uri uri = Uri.parse(attributes.getValue(MEDIA_SRC));
        String scheme = uri.getScheme();
        if( scheme == null || (!(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))){
            uri = getLocalAssetUri(uri,getBooleanFromString(attributes.getValue(MEDIA_SHARED_ASSET)));
        }

        MediaBlock item = new MediaBlock();
        item.setUri(uri);
        item.setMediaType(MediaBlock.getMediaTypeFromString(attributes.getValue(MEDIA_TYPE)));
        item.setId(attributes.getValue(MEDIA_ID));
        // auto-start is read as an integer, so a value such as "true" gives 0, as do missing and
        // non-numeric values.
        item.setAutoStart(getIntegerFromString(attributes.getValue(MEDIA_AUTO_START)));
        item.setHideMediaAtEnd(getBooleanFromString(attributes.getValue(MEDIA_HIDE_AT_END)));
        item.setRepeatMediaAtEnd(getBooleanFromString(attributes.getValue(MEDIA_REPEAT_AT_END)));
        // add-to-playlist is kept on the item as well as being read by preParseVertical for the
        // playlist.
        item.setAddToPlayList(getBooleanFromString(attributes.getValue(MEDIA_ADD_TO_PLAYLIST)));
        item.setRestartOnToggle(getBooleanFromString(attributes.getValue(MEDIA_RESTART_ON_TOGGLE)));
        item.setX(getScaledIntegerFromString(attributes.getValue(MEDIA_X)));
        item.setY(getScaledIntegerFromString(attributes.getValue(MEDIA_Y)));
        item.setWidth(getScaledIntegerFromString(attributes.getValue(MEDIA_WIDTH)));
        item.setHeight(getScaledIntegerFromString(attributes.getValue(MEDIA_HEIGHT)));
        item.setIssueGuid(sIssueGuid);
        // The vertical id is already set here because the root start listener runs before any
        // media element.
        item.setVerticalId(vertical.getVerticalId());

        return item;
    }

    /** Create html block, which could load external source **/
    private static HtmlBlock createHtmlBlock(Vertical vertical, Attributes attributes) {
        HtmlBlock item = new HtmlBlock();
        String value = attributes.getValue(HTML_SRC);
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        // Sources other than http or https go through the String overload with the raw attribute
        // value, giving a local asset Uri.
        if( scheme == null || (!(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))){
            item.setUri(getLocalAssetUri(value,getBooleanFromString(attributes.getValue(HTML_SHARED_ASSET))));
        }else{
            item.setUri(uri);
        }

        item.setResizeOnRotate(getBooleanFromString(attributes.getValue(HTML_RESIZE)));
        item.setScalePageToFit(getBooleanFromString(attributes.getValue(HTML_SCALE)));

        // Defaults to 0 when the attribute is missing
        if(attributes.getValue(HTML_TRANSPARENT) == null ){
            item.setTransparencyFlag(0);
        }else{
            // Non-numeric values also give 0 through getIntegerFromString.
            item.setTransparencyFlag(getIntegerFromString(attributes.getValue(HTML_TRANSPARENT)));
        }

        // Read as an integer, so 0 when missing or not a number.
        item.setAllowAdditionalParameters(getIntegerFromString(attributes.getValue(HTML_ALLOW_ADDITIONAL_PARAMETERS)));
        return item;
    }

    /** Create popup block, which could impletent popup with image inside **/
    private static PopupInfo createPopupInfo(final Block block, Attributes attributes) {
        // Popup type and transition are mapped by PopupInfo's own parsers; the radio group name is
        // kept as text.
        PopupInfo item = new PopupInfo();
        item.setPopupType(PopupInfo.getPopupTypeFromString(attributes.getValue(POPUP_TYPE)));
        item.setPopupTransitionType(PopupInfo.getPopupTransitionTypeFromString(attributes.getValue(POPUP_TRANSITION)));
        item.setCentered(getBooleanFromString(attributes.getValue(POPUP_CENTER)));
        item.setCloseBoxEnabled(getBooleanFromString(attributes.getValue(POPUP_CLOSEBOX)));
        item.setInitiallyVisible(getBooleanFromString(attributes.getValue(POPUP_INITIALLY_VISIBLE)));
        item.setRadioGroup(attributes.getValue(POPUP_RADIO_GROUP));
        return item;
    }

    /** Create sCurrentSlideShowBlock block **/
    private static SlideShowBlock createSlideShowBlock(Attributes attributes) {
        SlideShowBlock item = new SlideShowBlock();
        item.setShowPageIndicator(getBooleanFromString(attributes.getValue(SLIDESHOW_SHOW_PAGE_INDICATOR)));
        item.setUserScrollable(getBooleanFromString(attributes.getValue(SLIDESHOW_USER_SCROLLABLE)));
        item.setAutoPlay(getBooleanFromString(attributes.getValue(SLIDESHOW_AUTOPLAY)));
        // Interval and duration are plain unscaled integers; missing gives 0.
        item.setAutoPlayInterval(getIntegerFromString(attributes.getValue(SLIDESHOW_AUTOPLAY_INTERVAL)));
        item.setTransitionType(SlideShowBlock.getTransitionTypeFromString(attributes.getValue(SLIDESHOW_TRANSITION)));
        item.setLooping(getBooleanFromString(attributes.getValue(SLIDESHOW_LOOPING)));
        item.setTransitionDuration(getIntegerFromString(attributes.getValue(SLIDESHOW_TRANSITION_DURATION)));
        String strIndAlpha = attributes.getValue(SLIDESHOW_INDICATOR_ALPHA);
        String strIndColor = attributes.getValue(SLIDESHOW_INDICATOR_COLOR_RGB);
        // Set only when both alpha and RGB are non-empty; otherwise the SlideShowBlock keeps its
        // default indicator color.
        if(!TextUtils.isEmpty(strIndAlpha) && !TextUtils.isEmpty(strIndColor)){
            item.setIndicatorColor(MIBUtils.parseARGBColor(strIndAlpha, strIndColor));
        }
        // Same rule for the current-page indicator.
        strIndAlpha = attributes.getValue(SLIDESHOW_CURRENT_INDICATOR_ALPHA);
        strIndColor = attributes.getValue(SLIDESHOW_CURRENT_INDICATOR_COLOR_RGB);
        if(!TextUtils.isEmpty(strIndAlpha) && !TextUtils.isEmpty(strIndColor)){
            item.setCurrentIndicatorColor(MIBUtils.parseARGBColor(strIndAlpha, strIndColor));
        }
        return item;
    }

    /** Create sCurrentPanoramaBlock block*/
    private static PanoramaBlock createPanoramaBlock(Attributes attributes) {
        // All panorama values are unscaled integers or booleans; missing integers read as 0.
        PanoramaBlock item = new PanoramaBlock();
        item.setNumOfAssets(getIntegerFromString(attributes.getValue(PANORAMA_NUM_ASSETS)));
        item.setInitialFovPercentage(getIntegerFromString(attributes.getValue(PANORAMA_INITIAL_FOV)));
        item.setMinimumFovPercentage(getIntegerFromString(attributes.getValue(PANORAMA_MIN_FOV)));
        item.setMaximumFovPercentage(getIntegerFromString(attributes.getValue(PANORAMA_MAX_FOV)));
        item.setRotateX(getIntegerFromString(attributes.getValue(PANORAMA_ROTATE_X)));
        item.setRotateY(getIntegerFromString(attributes.getValue(PANORAMA_ROTATE_Y)));
        item.setDownLimit(getIntegerFromString(attributes.getValue(PANORAMA_DOWN_LIMIT)));
        item.setUpLimit(getIntegerFromString(attributes.getValue(PANORAMA_UP_LIMIT)));
        item.setLeftLimit(getIntegerFromString(attributes.getValue(PANORAMA_LEFT_LIMIT)));
        item.setRightLimit(getIntegerFromString(attributes.getValue(PANORAMA_RIGHT_LIMIT)));
        // full-screen is read as an integer and stored as the panorama type.
        item.setPanormaType(getIntegerFromString(attributes.getValue(PANORAMA_FULLSCREEN)));
        item.setTapToActivateInline(getBooleanFromString(attributes.getValue(PANORAMA_TAP_TO_ACTIVITATE)));
        item.setUseGyro(getBooleanFromString(attributes.getValue(PANORAMA_USE_GYRO)));
        return item;
    }

    /** Create html text block **/
    private static HtmlTextBlock createHtmlTextBlock(Attributes attributes) {
        HtmlTextBlock item = new HtmlTextBlock();
        // Always resolved to a local asset Uri, even when src has a scheme, unlike
        // createHtmlBlock.
        item.setUri(getLocalAssetUri(attributes.getValue(HTMLTEXT_SRC),getBooleanFromString(attributes.getValue(HTMLTEXT_SHARED_ASSET))));
        return item;
    }

    /** Create sCurrentImageSequenceBlock block */
    private static ImageSequenceBlock createImageSequenceBlock(Attributes attributes) {
        // Values are unscaled; missing integers read as 0 and missing flags as false.
        ImageSequenceBlock item = new ImageSequenceBlock();
        item.setNumOfAssets(getIntegerFromString(attributes.getValue(IMAGESEQUENCE_NUM_ASSETS)));
        item.setTapEnabled(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_TAP_ENABLED)));
        item.setSwipeEnabled(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_SWIPE_ENABLED)));
        item.setSwipeStopAtFirstLastImage(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_SWIPE_STOP_AT_FIRST_LAST)));
        item.setAutoplay(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_AUTO_PLAY)));
        item.setAutoplayDelay(getIntegerFromString(attributes.getValue(IMAGESEQUENCE_AUTO_PLAY_DELAY)));
        item.setAutoplayStopAtLast(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_AUTO_PLAY_STOP_AT_LAST)));
        item.setFps(getIntegerFromString(attributes.getValue(IMAGESEQUENCE_FPS)));
        item.setLoopCount(getIntegerFromString(attributes.getValue(IMAGESEQUENCE_LOOP_COUNT)));
        item.setReverseImageOrder(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_REVERSE_IMAGE_ORDER)));
        item.setLoopEnabled(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_LOOP_ENABLED)));
        return item;
    }

    
    /** Create sCurrentAdBlock block **/
    private static AdBlock createAdBlock(Attributes attributes) {
        // Stores the three ad attributes as given, null when absent.
        AdBlock item = new AdBlock();
        item.setType(attributes.getValue(AD_TYPE));
        item.setAdKey(attributes.getValue(AD_KEY));
        item.setParameters(attributes.getValue(AD_PARAMETERS));
        return item;
    }

    /** Current block item **/
    static Block sCurrentBlock;

    /** Image item **/
    static ImageBlock sCurrentImageBlock;

    /** Pdf item **/
    static PdfBlock sCurrentPdfBlock;

    /** Clickable area item **/
    static ClickableAreaBlock sCurrentClickableAreaInfo;

    /** Media item (Audio/Video) **/
    static MediaBlock sCurrentMediaBlock;

    /** Html item **/
    static HtmlBlock sCurrentHtmlBlock;

    /** Popup item **/
    static PopupInfo sCurrentPopupInfo;

    /** Slide item **/
    static Slide sCurrentSlide;

    /** SlideShow item **/
    static SlideShowBlock sCurrentSlideShowBlock;

    /** Transition item **/
    static Transition sCurrentTransition;

    /** Panorama item **/
    static PanoramaBlock sCurrentPanoramaBlock;

    /** HtmlText item **/
    static HtmlTextBlock sCurrentHtmlTextBlock;

    /** ImageSequence item **/
    static ImageSequenceBlock sCurrentImageSequenceBlock;
    
    /** Ad item **/
    static AdBlock sCurrentAdBlock;

    /**
     * Set at the start of parse and used to build asset Uris or copied into items; they keep the
     * last parse's values afterwards.
     */
    static String sMibPath;
    static String sVerticalPath;
    static String sIssueGuid;


    /**
     * Size for an item wrapped as its own slideshow block, derived from sCurrentBlock. With no
     * horizontal pinning it is the full width; pinning 1 or 2 subtracts the left margin, 3 the
     * right margin, and any other non-zero value leaves 0. Height follows the same pattern:
     * vertical pinning 5 or 6 subtracts the top margin, 7 the bottom margin.
     */
    private static Pair<Integer, Integer> getActualBlockSize() {
        int width = 0;
        int height = 0;
        if (sCurrentBlock.getPinning() != 0) {
            switch (sCurrentBlock.getPinning()) {
                // Width 500, left margin 40 and pinning 1 give 460.
                case 1 : width = sCurrentBlock.getWidth() - sCurrentBlock.getMarginLeft();
                break;

                case 2 : width = sCurrentBlock.getWidth() - sCurrentBlock.getMarginLeft();
                break;

                case 3 : width = sCurrentBlock.getWidth() - sCurrentBlock.getMarginRight();
                break;
            }
        }
        else {
            width = sCurrentBlock.getWidth();
        }

        if (sCurrentBlock.getVerticalPinning() != 0) {
            switch (sCurrentBlock.getVerticalPinning()) {
                // Height 300, top margin 20 and vertical pinning 5 give 280.
                case 5 : height = sCurrentBlock.getHeight() - sCurrentBlock.getMarginTop();
                break;

                case 6 : height = sCurrentBlock.getHeight() - sCurrentBlock.getMarginTop();
                break;

                case 7 : height = sCurrentBlock.getHeight() - sCurrentBlock.getMarginBottom();
                break;
            }
        }
        else {
            height = sCurrentBlock.getHeight();
        }
        // first is the width and second the height, as the slideshow listeners read them.
        return new Pair<Integer, Integer>(width, height);
    }

    /**
     * Returns true if the vertical is known for the current MIB state and has no overlay
     * @param verticalId - the id of the vertical
     */
    public static boolean isMainVerticalHasOverlay(String verticalId){
        // Scans the map for the current state entry by entry; that map must exist, so
        // preParseVertical must have run in this state or iteration throws NullPointerException.
        // An unknown id, or a state other than 0 or 1, gives false.
        if(CheckHelpMibStateSingleton.Instance().getState() == 0) 
        {
            Iterator<Map.Entry<String , Boolean >> hashVerticalOverlaysIt = mHasVerticalOverlays.entrySet().iterator();
            while (hashVerticalOverlaysIt.hasNext()) 
            {
                Map.Entry pairs = (Map.Entry)hashVerticalOverlaysIt.next();
                if(verticalId.equals((String)pairs.getKey()))
                {
                    // Inverts the stored overlay flag, so an overlay value of true yields false.
                    return !((Boolean)pairs.getValue()).booleanValue();
                }
            } 
        } 
        else if (CheckHelpMibStateSingleton.Instance().getState() == 1) 
        {    
            Iterator<Map.Entry<String , Boolean >> hashHelpVerticalOverlaysIt = mHasHelpVerticalOverlays.entrySet().iterator();
            while (hashHelpVerticalOverlaysIt.hasNext()) 
            {
                Map.Entry pairs = (Map.Entry)hashHelpVerticalOverlaysIt.next();
                if(verticalId.equals((String)pairs.getKey()))
                {
                    return !((Boolean)pairs.getValue()).booleanValue();
                }
            } 
        }
                
        return false;
    }
    
    
    /**
     * Returns a new list holding the deck blocks recorded for the id, so callers can change the
     * list without touching the map; the Block objects themselves are shared. A null or unknown id
     * gives an empty list.
     */
    public static ArrayList<Block> getOverlayBlocks(String verticalId){
        ArrayList<Block> overlayBlocks = new ArrayList<Block>();
        
        if(verticalId != null)
        {
            // mVerticalBlocks must already exist, which preParseVertical ensures.
            ArrayList<Block> blocks = mVerticalBlocks.get(verticalId);
             if(blocks != null)
             {
                 for(Block b : blocks)
                 {
                     overlayBlocks.add(b);
                 }
             }
        }
        
        return overlayBlocks;
    }
    
    /**
     * Returns the live map, not a copy; each preParseVertical replaces it with a new one.
     */
    public static HashMap<String, ArrayList<Block>> getVerticalBlocks(){
        return mVerticalBlocks; 
    }
    
    /**
     * Returns the live state-0 map, which stays null until preParseVertical runs in state 0.
     */
    public static HashMap<String , Boolean > getHasVerticalOverlays(){
        return mHasVerticalOverlays; 
    }
}
