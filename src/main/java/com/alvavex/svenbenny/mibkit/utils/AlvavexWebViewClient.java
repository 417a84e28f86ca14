/*
 * Routes the links a hosted WebView is about to open: custom schemes become EventBus events or
 * external intents, a login redirect URL is parsed into stored session and account values, and
 * other URLs are loaded back into the same view. shouldOverrideUrlLoading tries the cases in a
 * fixed else-if order and the first match wins, so a URL with a known scheme never reaches the
 * login or plain-URL branches. State is shared through LoginPreferences, a private
 * SharedPreferences file holding the last searched URL, and a singleton manager's URL list keyed
 * by block id and position. onPageFinished then calls a JavaScript hook in each finished page.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.model.LogOutEvent;

import de.greenrobot.event.EventBus;

/**
 *  Handles events triggered from a WebView interface instances and get URLs
 *  embedded on the pages and evaluates them based on the identifiers embedded
 *  in the URL(prefix) and post backend events based on action needed.
 */
public class AlvavexWebViewClient extends WebViewClient {

    /**
     * A checkAdditionalUrl of 1 sends ordinary URLs through the search-record branch. A position
     * of -1 means this client has no position of its own, so the singleton's position is used when
     * building URL list keys.
     */
    public AlvavexWebViewClient(Context context, int checkAdditionalUrl, int position, String blockId) {
        mContext = context;
        // The private preferences file holds only the last URL seen in the search-record branch;
        // the editor is created once here and reused for each commit.
        mSharedPreferences = mContext.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context
                .MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mLoginPreferences = new LoginPreferences(mContext);
        mCheckAdditionalUrl = checkAdditionalUrl;
        mPosition = position;
        mBlockId = blockId;
    }

    /**
     * Evaluates every URL and based on the identifiers embedded calls trigger events
     * and post events appropriately
     * @param view WebView triggering event
     * @param url  String containing URL
     * @return true
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returns true on every path, so the WebView never navigates by itself; URLs that should
        // display are loaded explicitly with view.loadUrl.
        String event = "";
        Uri uri = Uri.parse(url);
        // Unlike the other prefixes, this one is matched case-sensitively and only as the start of
        // the scheme, so any scheme beginning with these letters lands here.
        if (uri.getScheme() != null && uri.getScheme().startsWith(PREFIX_OPENWINDOW)) {
            String urlWebBrowser = url.substring(url.indexOf(HTTP));
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWebBrowser));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        } else if ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_POPUP))) {
            event = uri.getSchemeSpecificPart().substring(2);
            String [] array = event.split(SLASH);

            PopupEvent popupEvent = new PopupEvent();
            popupEvent.mPopup = array[0];
            if (array.length > 1 && array[1] != null) {
                popupEvent.mAction = array[1];
            }
            EventBus.getDefault().post(popupEvent);
        } else if ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_MEDIA))) {
            event = uri.getSchemeSpecificPart().substring(2);
            String [] array = event.split(SLASH);
            MediaEvent mediaEvent = new MediaEvent();
            mediaEvent.mMediaId = array[0];
            if (array.length > 1 && array[1] != null) {
                mediaEvent.mAction = array[1];
            }
            EventBus.getDefault().post(mediaEvent);
        } else if ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_INTERNAL))) {
            InternalLinkEvent linkEvent = new InternalLinkEvent();
            // Everything after the // is the destination, later slashes included.
            event = uri.getSchemeSpecificPart().substring(2);
            linkEvent.mDestination = event;
            EventBus.getDefault().post(linkEvent);
        } else if ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_JUMP))) {
            event = uri.toString();
            String path = uri.toString().substring(event.indexOf(SLASH) + 1, event.length());
            JumpEvent jumpEvent = new JumpEvent();
            jumpEvent.mPath = path;
            EventBus.getDefault().post(jumpEvent);
        } else if ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_TRIGGER))) {
            event = uri.getSchemeSpecificPart().substring(2);
            TriggerEvent triggerEvent = new TriggerEvent();
            triggerEvent.mTriggerId = event;
            EventBus.getDefault().post(triggerEvent);
        } else if ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_MAIL_TO))) {
            String mailTo = "";
            if (uri.getSchemeSpecificPart().startsWith("//")) {
                //Drop the leading '//' so the address follows 'mailto:' directly
                mailTo = uri.getScheme() + ":" + uri.getSchemeSpecificPart().substring(2);
                uri = Uri.parse(mailTo);
            }

            //Open application to send mail
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(uri);
            // A chooser titled with SEND_MAIL lets the user pick the mail app; it also needs
            // NEW_TASK for a non-Activity context.
            Intent mailer = Intent.createChooser(sendIntent, SEND_MAIL);
            mailer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(mailer);
        } else if (url.startsWith(LOGIN_PAGE_REDIRECT_URL)) {
            // If the URL has no ?, indexOf returns -1 and the whole URL becomes the query string.
            String queryString = url.substring(url.indexOf(QUESTION_MARK) + 1);
            if (!queryString.isEmpty()) {
                // Parameters are read by position, not by name: 0 is the session token key and
                // value, 1 the user role, 3 the mib count, 4 the vertical count, 5 pushes left, 6
                // trial expiry and 7 ad frequency; index 2 is never read. For
                // token=abc&role=admin&x=&mibs=3, key token, value abc, role admin and mib count 3
                // are saved.
                String[] queryStringParams = queryString.split(AMPERSAND);
                if (queryStringParams.length > 0) {
                    // Only the text between the first and second = counts as the value; a
                    // parameter with no = or nothing after it splits to one element and is
                    // skipped.
                    String[] queryParams = queryStringParams[0].split(EQUAL);
                    if (queryParams.length > 1) {
                        String key = queryParams[0];
                        String value = queryParams[1];
                        mLoginPreferences.saveSessionTokenKey(key);
                        mLoginPreferences.saveSessionToken(value);
                    }
                    if (1 < queryStringParams.length) {
                        queryParams = queryStringParams[1].split(EQUAL);
                        if (queryParams.length > 1) {
                            String value = queryParams[1];
                            mLoginPreferences.saveUserRole(value);
                        }
                    }
                    if (3 < queryStringParams.length) {
                        queryParams = queryStringParams[3].split(EQUAL);
                        if (queryParams.length > 0 && 1 < queryParams.length) {
                            String mibCountStr = queryParams[1];
                            if (mibCountStr.length() > 0) {
                                // Numeric values must be decimal integers within int range, or
                                // parseInt throws NumberFormatException.
                                int mibCount = Integer.parseInt(mibCountStr);
                                mLoginPreferences.saveMibCount(mibCount);
                            }
                        }
                    }
                    if (4 < queryStringParams.length) {
                        queryParams = queryStringParams[4].split(EQUAL);
                        if (queryParams.length > 0 && 1 < queryParams.length) {
                            String verticalCountStr = queryParams[1];
                            if (verticalCountStr.length() > 0) {
                                int verticalCount = Integer.parseInt(verticalCountStr);
                                mLoginPreferences.saveVerticalCount(verticalCount);
                            }
                        }
                    }

                    if (5 < queryStringParams.length) {
                        queryParams = queryStringParams[5].split(EQUAL);
                        if (queryParams.length > 0 && 1 < queryParams.length) {
                            String pushLeft = queryParams[1];
                            if (pushLeft.length() > 0) {
                                int iPushCount = Integer.parseInt(pushLeft);
                                mLoginPreferences.saveMibPushesLeft(iPushCount);
                            }
                        }
                    }
                    if (6 < queryStringParams.length) {
                        queryParams = queryStringParams[6].split(EQUAL);
                        if (queryParams.length > 0 && 1 < queryParams.length) {
                            String trialExpiryDate = queryParams[1];
                            if (trialExpiryDate.length() > 0) {
                                // Trial expiry is parsed as a long, so it may exceed int range.
                                long lTrialExpiryDate = Long.parseLong(trialExpiryDate);
                                mLoginPreferences.saveTrialExpiryDate(lTrialExpiryDate);
                            }
                        }
                    }
                    if (7 < queryStringParams.length) {
                        queryParams = queryStringParams[7].split(EQUAL);
                        if (queryParams.length > 0 && 1 < queryParams.length) {
                            String adFrequencyCountStr = queryParams[1];
                            if (adFrequencyCountStr != null && adFrequencyCountStr.length() > 0) {
                                int adFrequencyCount = Integer.parseInt(adFrequencyCountStr);
                                mLoginPreferences.saveAdFrequencyCount(adFrequencyCount);
                            }
                        }
                    }
                }
                // Set whenever the query string is non-empty, even if no parameter had a usable
                // value.
                mLoginPreferences.saveExitLogin(true);
            }
        } else if(mCheckAdditionalUrl == 1) {
            // The URL is recorded before it is inspected, so even a deleted=true URL is stored;
            // commit writes synchronously.
            mEditor.putString(PREFS_PAN_AMERICANO_SEARCHED_DATA, url);
            mEditor.commit();
            Uri linkUri = Uri.parse(url);
            String query = linkUri.getQueryParameter("deleted");
            // Only the exact lowercase value true counts. In that case the session token and key
            // are cleared and a LogOutEvent with enable set is posted instead of loading the page.
            if(query != null && query.length() > 0 && query.equals("true")) {
                mLoginPreferences.removeSessionToken();
                mLoginPreferences.removeSessionTokenKey();
                LogOutEvent logOutEvent = new LogOutEvent();
                logOutEvent.enable = true;
                EventBus.getDefault().post(logOutEvent);
            } else {
                view.loadUrl(url);
            }
        } else {  //Redirect Contact Brand Administrator issue
            // Any URL containing contact_brand_admin sets the revoke flag and posts the plain
            // String REVOKE_ISSUES, so subscribers must accept String events; the page is still
            // loaded afterwards.
            if (url.contains("contact_brand_admin")) {
                mLoginPreferences.saveRevokeIssues(true);
                EventBus.getDefault().post(REVOKE_ISSUES);
            }
            view.loadUrl(url);
            // Records the URL under the key blockId-position, e.g. block b7 at position 2 gives
            // b7-2. The remove call with the same key runs first, and only when the list is not
            // empty.
            if (mPosition != -1 && !AlvaVexSingletonManager.getInstance().getUrlList().isEmpty()) {
                AlvaVexSingletonManager.getInstance().getUrlList().remove
                        (mBlockId + "-" + mPosition);
                AlvaVexSingletonManager.getInstance().addToUrlList(mBlockId + "-" + mPosition,
                        url);
            } else if (mPosition != -1) {
                AlvaVexSingletonManager.getInstance().addToUrlList(mBlockId + "-" + mPosition,
                        url);
            } else if (AlvaVexSingletonManager.getInstance().getPosition() != -1 && !AlvaVexSingletonManager.getInstance().getUrlList().isEmpty()) {
                AlvaVexSingletonManager.getInstance().getUrlList().remove(mBlockId + "-" + AlvaVexSingletonManager.getInstance().getPosition());
                AlvaVexSingletonManager.getInstance().addToUrlList(mBlockId + "-" + AlvaVexSingletonManager.getInstance().getPosition(), url);
            } else if (AlvaVexSingletonManager.getInstance().getPosition() != -1) {
                AlvaVexSingletonManager.getInstance().addToUrlList(mBlockId + "-" + AlvaVexSingletonManager.getInstance().getPosition(), url);
            }
        }
        return true;
    }


    /**
     * @param view  WebView instance where events occurred
     * @param url URL getting loaded
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs the page's onViewEnteredSafeZone function with true after every finished load,
        // before the superclass handling.
        view.loadUrl("javascript:onViewEnteredSafeZone(true)");
        super.onPageFinished(view, url);
    }

    /**
     * Marks the login redirect. It is checked with startsWith on the raw URL, so case matters.
     */
    private static final String LOGIN_PAGE_REDIRECT_URL = "alvavex://initialpage/login/";
    private static final String LOGIN_PAGE_REDIRECT_URL_ACCESS_REVOKED = "https://test-login" +
            ".example/";

    /**
     * File and key for the last URL recorded in the search-record branch.
     */
    private static final String PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file";
    private static final String PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data";

    private final Context mContext;
    private LoginPreferences mLoginPreferences;

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    /**
     * Schemes matched case-insensitively in shouldOverrideUrlLoading, except openwindow, which is
     * matched as a case-sensitive prefix.
     */
    public static final String PREFIX_POPUP = "popup";
    public static final String PREFIX_MEDIA = "media";
    public static final String PREFIX_TRIGGER = "trigger";
    public static final String PREFIX_INTERNAL = "internal";
    public static final String PREFIX_JUMP = "jump";
    public static final String PREFIX_OPENWINDOW ="openwindow";
    public static final String PREFIX_MAIL_TO = "mailto";

    /**
     * Separators used to split the login redirect query string and custom-scheme paths.
     */
    private static final String EQUAL = "=";
    private static final String AMPERSAND = "&";
    private static final String QUESTION_MARK = "?";
    private static final String SLASH = "/";
    private static final String HTTP = "http";

    private static final String SEND_MAIL = "Send mail...";
    private static final String REVOKE_ISSUES = "revokeIssues";
    /**
     * Set from the constructor. Only a value of 1 enables the search-record branch, and a position
     * of -1 falls back to the singleton's position.
     */
    private int mCheckAdditionalUrl = 0;
    private int mPosition = 0;
    private String mBlockId = null;
}
