/*
 * Classifies a link URI into one of the TYPE_ constants and then acts on it: getType inspects the
 * scheme, and handle switches on the result. Jump, popup, media, internal and trigger links become
 * EventBus events whose fields are cut out of the URI text. Mailto, youtube, tel and sms links
 * start an activity on the given context with FLAG_ACTIVITY_NEW_TASK. handle returns false for
 * http, https, share and unknown links, leaving those to the caller.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides the functionality to parse and handle mibdocs native url types:
 * <ul>
 * <li>jump link</li>
 * <li>popup link</li>
 * <li>media link</li>
 * <li>internal link</li>
 * <li>mailto</li>
 * <li>http</li>
 * <li>https</li>
 * <li>trigger</li>
 * <li>youtube</li>
 * <li>tel</li>
 * <li>sms</li>
 * <li>share</li>
 * </ul>
 * <p/>
 * This is not a generic URL parser. This is tailored to the mibdocs usage.
 * <p/>
 * <b>Note:</b> Jump links are recognized by the jump scheme or by a leading slash.
 * <p/>
 * Usage:
 * <pre>
 * {@code
 * LinkUtil.handle(Uri.parse(anURLString), context);
 * }
 * </pre>
 */

public class LinkUtil {
    public final static String SCHEME_JUMP = "jump";
    public final static String SCHEME_POPUP = "popup";
    public final static String SCHEME_MEDIA = "media";
    public final static String SCHEME_INTERNAL = "internal";
    public final static String SCHEME_MAILTO = "mailto";
    public final static String SCHEME_HTTP = "http";
    public final static String SCHEME_HTTPS = "https";
    public final static String SCHEME_YOUTUBE = "youtube";
    public final static String SCHEME_TEL = "tel";
    public final static String SCHEME_SMS = "sms";
    public final static String SCHEME_SHARE = "share";
    public final static String SCHEME_TRIGGER = "trigger";

    /**
     * These values are returned by getType and switched on in handle; TYPE_UNKNOWN is also the
     * result when the URI has no scheme.
     */
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_JUMP = 1;
    public final static int TYPE_POPUP = 2;
    public final static int TYPE_MEDIA = 3;
    public final static int TYPE_INTERNAL = 4;
    public final static int TYPE_MAILTO = 5;
    public final static int TYPE_HTTP = 6;
    public final static int TYPE_HTTPS = 7;
    public final static int TYPE_TRIGGER = 8;
    public final static int TYPE_YOUTUBE = 9;
    public final static int TYPE_TEL = 10;
    public final static int TYPE_SMS = 11;
    public final static int TYPE_SHARE = 12;

    /**
     * @param link The url string to get the type from
     * @return The type of the link (LinkUtil.TYPE_XXX)
     */
    public static int getType(String link) {
        // Parses the string with Uri.parse and defers to the Uri overload, so both overloads
        // classify a link the same way.
        return getType(Uri.parse(link));
    }

    /**
     * @param url The url to get the type from
     * @return The type of the link (LinkUtil.TYPE_XXX)
     */
    public static int getType(Uri url) {
        final String scheme = url.getScheme();
        // The jump test runs first, so a relative link such as "/page/3", whose getScheme is null,
        // is a jump. A null scheme without a leading slash fails every equalsIgnoreCase test below
        // and ends as TYPE_UNKNOWN.
        if (SCHEME_JUMP.equalsIgnoreCase(scheme) || url.toString().startsWith("/")) {
            return TYPE_JUMP;
        } else if (SCHEME_POPUP.equalsIgnoreCase(scheme)) {
            return TYPE_POPUP;
        } else if (SCHEME_MEDIA.equalsIgnoreCase(scheme)) {
            return TYPE_MEDIA;
        } else if (SCHEME_INTERNAL.equalsIgnoreCase(scheme)) {
            return TYPE_INTERNAL;
        } else if (SCHEME_MAILTO.equalsIgnoreCase(scheme)) {
            return TYPE_MAILTO;
        } else if (SCHEME_HTTP.equalsIgnoreCase(scheme)) {
            return TYPE_HTTP;
        } else if (SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
            return TYPE_HTTPS;
        } else if (SCHEME_TRIGGER.equalsIgnoreCase(scheme)) {
            return TYPE_TRIGGER;
        } else if (SCHEME_YOUTUBE.equalsIgnoreCase(scheme)) {
            return TYPE_YOUTUBE;
        } else if (SCHEME_TEL.equalsIgnoreCase(scheme)) {
            return TYPE_TEL;
        } else if (SCHEME_SMS.equalsIgnoreCase(scheme)) {
            return TYPE_SMS;
        } else if (SCHEME_SHARE.equalsIgnoreCase(scheme)) {
            return TYPE_SHARE;
        }

        return TYPE_UNKNOWN;
    }

    /**
     * Handles a passed url
     *
     * @param uri     The url
     * @param context The context to use for starting an activity
     * @return true if the link was handled, false otherwise (e.g. http, https, share or unknown links)
     */
    public static boolean handle(Uri uri, Context context) {
        switch (getType(uri)) {
            case TYPE_JUMP: {
                String link = uri.toString();
                if (uri.getScheme() != null) {
                    link = uri.toString().substring(link.indexOf("/") + 1, link.length());
                }
                JumpEvent event = new JumpEvent();
                event.mPath = link;
                EventBus.getDefault().post(event);
            }
            break;

            case TYPE_POPUP: {
                String subString = uri.getSchemeSpecificPart().substring(2);
                String[] parts = subString.split("/");
                PopupEvent event = new PopupEvent();
                event.mPopup = parts[0];
                if (parts.length > 1 && parts[1] != null) {
                    event.mAction = parts[1];
                }
                EventBus.getDefault().post(event);
            }
            break;

            case TYPE_MEDIA: {
                String subString = uri.getSchemeSpecificPart().substring(2);
                String[] parts = subString.split("/");
                MediaEvent event = new MediaEvent();
                event.mMediaId = parts[0];
                if (parts.length > 1 && parts[1] != null) {
                    event.mAction = parts[1];
                }
                EventBus.getDefault().post(event);
            }
            break;

            case TYPE_INTERNAL: {
                EventBus eventBus = EventBus.getDefault();
                InternalLinkEvent event = new InternalLinkEvent();
                event.mDestination = uri.getSchemeSpecificPart().substring(2);
                eventBus.post(event);
            }
            break;

            case TYPE_MAILTO: {
                Uri finalUri = uri;
                if (uri.getSchemeSpecificPart().startsWith("//")) {
                    finalUri = Uri.parse(uri.getScheme() + ":" + uri.toString().substring(9));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(finalUri);
                Intent computedIntent = Intent.createChooser(sendIntent, "Send mail...");
                // NEW_TASK lets startActivity work when the context is not an activity.
                computedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(computedIntent);
            }
            break;

            case TYPE_TRIGGER: {
                TriggerEvent event = new TriggerEvent();
                event.mTriggerId = uri.getSchemeSpecificPart().substring(2);
                EventBus.getDefault().post(event);
            }
            break;

            case TYPE_YOUTUBE: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString().substring(8)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            break;

            case TYPE_TEL: {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            break;

            case TYPE_SMS: {
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When the URI has a query, the text captured after "body=" is put in the
                // "sms_body" extra; for the query "body=hello" the extra is "hello". With no query
                // or no match, the intent carries only the URI.
                String query = uri.getQuery();
                if (query != null) {
                    Pattern p = Pattern.compile("body=(.+)(?:&|$)");
                    Matcher matcher = p.matcher(query);
                    if (matcher.find()) {
                        String body = matcher.group(1);
                        intent.putExtra("sms_body", body);
                    }
                }
                context.startActivity(intent);
            }
            break;

            // http, https and share have no case of their own, so they land here together with
            // unknown links and return false.
            case TYPE_UNKNOWN:
            default:
                return false;
        }

        // Every handled type reaches this line. It means the link was dispatched, not that any
        // subscriber or activity acted on it.
        return true;
    }
}
