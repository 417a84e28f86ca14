/*
 * Routes page navigation for the app. It listens on the default EventBus for link, internal-link
 * and download-complete events, and it handles external intents. Each of these is resolved to a
 * page id through the abstract SemblePageNavigator lookups. startPage picks an activity intent
 * from the page's info and launches it from the source activity when one is still alive, or from
 * the application context otherwise. A launching activity whose target page is not yet downloaded
 * is remembered in mPossibleBackTargets. When the matching DownloadCompleteEvent arrives, that
 * activity is finished unless the page allows back navigation.
 */
package com.alvavex.semblekit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvavex.semblekit.activities.ArticlePageActivity;
import com.alvavex.semblekit.activities.PageActivity;
import com.alvavex.semblekit.activities.PageTransition;
import com.alvavex.semblekit.analytics.events.TrafficSourceAttributionEvent;
import com.alvavex.semblekit.events.DownloadCompleteEvent;
import com.alvavex.semblekit.events.LinkEvent;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.blocks.PageInfo;
import com.alvavex.semblekit.model.deserializer.BlockDeserializer;
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter;
import com.alvavex.semblekit.model.deserializer.RectDeserializer;
import com.alvavex.semblekit.model.deserializer.TagsDeserializer;
import com.alvavex.semblekit.model.pages.Page;
import com.alvavex.semblekit.utils.Rect;
import com.pkmmte.pkrss.Article;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Implementation of {@link Application} used
 * to coordinate the navigation between pages
 * and {@link PageActivity}
 */
public abstract class SembleApplication extends Application implements ExternalLinkHandler,
        SemblePageNavigator {

    private static final String PROVIDER_PACKAGE = "fileprovider";
    private static final String TAG = "SembleApplication";
    //store <PageId, activity that started the page>
    private ConcurrentHashMap<String, WeakReference<? extends Activity>> mPossibleBackTargets =
            new ConcurrentHashMap<String, WeakReference<? extends Activity>>();

    /**
     * Page JSON is parsed with custom adapters for Block, Date, Rect and Tags, so every getPage
     * call uses the same deserialization rules.
     */
    private Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Block.class, new BlockDeserializer())
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .registerTypeAdapter(Rect.class, new RectDeserializer())
            .registerTypeAdapter(Tags.class, new TagsDeserializer())
            .create();

    SharedPreferences sharedPreferences;
    Toast toast;

    @Override
    public void onCreate() {
        super.onCreate();
        // These preferences only hold the FirstpageContentDirectory entry written in startPage.
        sharedPreferences = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE);
        // Registration makes the onEvent overloads below receive posted events; onTerminate
        // unregisters.
        EventBus.getDefault().register(this);
        LayoutInflater inflater = getLayoutInflater();
        // The custom toast is built once here and shown by startPage when a page is launched
        // without a live activity.
        View view = inflater.inflate(R.layout.custom_toast, null);
        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    private LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getBaseContext());
    }

    /**
     * remove() consumes the pending entry, so each download finishes at most one waiting activity.
     * Nothing happens if the referenced activity has already been collected.
     */
    public void onEvent(DownloadCompleteEvent event) {
        WeakReference<? extends Activity> ref = mPossibleBackTargets.remove(event.pageId);
        if (ref != null) {
            Activity activity = ref.get();
            if (activity != null && !hasBackLink(event.pageId)) {
                activity.finish();
            }
        }
    }

    /**
     * Only types 2 and -1 are handled; any other type is ignored. Both need targetId and
     * sourcePageId to resolve the target through the source page's links. Type -1 also passes the
     * event's article, which makes startPage open ArticlePageActivity.
     */
    public void onEvent(LinkEvent linkEvent) {
        String pageId = null;
        switch (linkEvent.type) {
            case 2: {
                if (linkEvent.targetId != null && linkEvent.sourcePageId != null) {
                    pageId = getPageId(linkEvent.targetId, linkEvent.sourcePageId);
                }
                if (pageId != null) {
                    startPage(pageId, linkEvent.transition, linkEvent.activity, 0);
                }
                break;
            }
            case -1: {
                if (linkEvent.targetId != null && linkEvent.sourcePageId != null) {
                    pageId = getPageId(linkEvent.targetId, linkEvent.sourcePageId);
                }
                if (pageId != null) {
                    startPage(pageId, linkEvent.transition, linkEvent.activity, linkEvent.article, 0);
                }
                break;
            }
        }
    }

    public void onEvent(InternalLinkEvent internalLinkEvent) {
        // The tag is resolved to the first page that has it; an unknown tag is logged and dropped.
        String pageId = getFirstPageWithTag(internalLinkEvent.pageTag);
        if (pageId == null) {
            Log.d(TAG, "Unable to find page with tag: " + internalLinkEvent.pageTag);
            return;
        }
        startPage(pageId, internalLinkEvent.transition, internalLinkEvent.activity, 0);
    }

    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
        super.onTerminate();
    }

    @Override
    public String getPageId(String targetId, String sourcePageId) {
        // A missing PageInfo or links map returns null, and so does a target id absent from the
        // map.
        PageInfo info = getPageInfo(sourcePageId);
        if (info == null || info.getLinks() == null) {
            return null;
        }
        return info.getLinks().get(targetId);
    }

    @Override
    public boolean isPageAvailable(String pageId) {
        // A page counts as downloaded when its content directory holds page.json.
        File pageFile = new File(getPageContentDirectory(pageId), "page.json");
        return pageFile.exists();
    }

    @Override
    public boolean hasBackLink(String pageId) {
        PageInfo pageInfo = getPageInfo(pageId);
        // PDF pages always allow back navigation and are never parsed. Other pages need page.json
        // to be parsed, and a missing file gives false.
        if (pageInfo != null && "PDFPage".equals(pageInfo.getPageType())) {
            return true;
        }
        Page page = getPage(pageId);
        return page != null && page.hasBackLink();
    }

    @Override
    public File getPageContentDirectory(String pageId) {
        return new File(getGridContentDirectory(), pageId);
    }

    @Override
    public Page getPage(String pageId) {
        FileReader reader = null;
        try {
            // Returns null when page.json is missing; the reader is closed quietly whether or not
            // parsing succeeds.
            reader = new FileReader(new File(getPageContentDirectory(pageId), "page.json"));
            Page page = mGson.fromJson(reader, Page.class);
            return page;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getPage: Unable to find page.json", e);
            return null;
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Method to listen for external intents this can be Extended but the super must be called in each case since links with utm_ parameters are processed within this implementation
     *
     * @param intent
     * @return true if the event was handled and false if the original event should be handled
     */
    @Override
    public boolean onExternalIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return false;
        }
        String query = data.getQuery();
        // Any query containing utm_ posts an attribution event, even when the intent is not
        // handled below.
        if (!TextUtils.isEmpty(query) && query.contains("utm_")) {
            TrafficSourceAttributionEvent event = new TrafficSourceAttributionEvent(data);
            EventBus.getDefault().post(event);
        }

        // Only host-less URIs are used for navigation, for example a URI with
        // ?link=home&transition=... resolves the page tagged home. The method returns true once a
        // tagged page is found, whatever startPage returns.
        if (TextUtils.isEmpty(data.getHost())) {
            String link = data.getQueryParameter("link");
            if (!TextUtils.isEmpty(link)) {
                String pageTag = getFirstPageWithTag(link);
                if (pageTag != null) {
                    int transitionType = PageTransition.getTransition(data.getQueryParameter("transition"));
                    startPage(pageTag, transitionType, null, 0);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Delegates with no article, so the page type alone decides which intent is built.
     */
    protected boolean startPage(String pageId, int transitionType, WeakReference<? extends Activity> activity, int stop) {
        return startPage(pageId, transitionType, activity, null, stop);
    }

    protected boolean startPage(String pageId, int transitionType, WeakReference<? extends Activity> activityRef, Article article, int noToast) {
        File pageDir = getPageContentDirectory(pageId);
        SharedPreferences preferences = this.sharedPreferences;
        // Only the first page ever started stores its directory; later calls find the key present
        // and leave it unchanged.
        String pageContentPath = preferences.getString("FirstpageContentDirectory", null);
        if (pageContentPath == null) {
            SharedPreferences.Editor fontdirectory = preferences.edit();
            fontdirectory.putString("FirstpageContentDirectory", pageDir.toString());
            fontdirectory.commit();
        }

        PageInfo info = getPageInfo(pageId);
        if (info == null) {
            Log.w(TAG, "startPage: Unable to get page info");
            return false;
        }

        String pageType = info.getPageType();
        Intent intentToStart = null;
        // An article overrides the page type: a GeckoPage with an article still opens
        // ArticlePageActivity. A page type other than GeckoPage or PDFPage leaves the intent null
        // and the method returns false.
        if (article != null) {
            intentToStart = new Intent(this, ArticlePageActivity.class);
            intentToStart.putExtra("page-id", pageId);
            intentToStart.putExtra("content-dir", pageDir.toString());
            intentToStart.putExtra("transition-type", transitionType);
            intentToStart.putExtra("RSS_FEED_ELEMENT_KEY", article);
        } else if ("GeckoPage".equals(pageType)) {
            intentToStart = new Intent(this, PageActivity.class);
            intentToStart.putExtra("page-id", pageId);
            intentToStart.putExtra("content-dir", pageDir.toString());
            intentToStart.putExtra("transition-type", transitionType);
        } else if ("PDFPage".equals(pageType)) {
            File file = new File(pageDir, info.getPdfFileName());
            // The content URI joins the package name, ".fileprovider" and the absolute file path.
            // The flags let the external viewer read the file and keep it out of the back stack.
            Uri contentUri = Uri.parse("content://" + getPackageName() + "." + PROVIDER_PACKAGE + file.getPath());
            intentToStart = new Intent(Intent.ACTION_VIEW);
            intentToStart.setDataAndType(contentUri, "application/pdf");
            intentToStart.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intentToStart != null) {
            Activity context = null;
            if (activityRef != null) {
                context = activityRef.get();
            }
            if (context != null) {
                // A page that is not yet downloaded keeps the source activity as a possible back
                // target. A downloaded page without a back link clears the task, so it becomes the
                // root.
                if (!isPageAvailable(pageId)) {
                    mPossibleBackTargets.put(pageId, activityRef);
                } else {
                    if (!hasBackLink(pageId)) {
                        intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                }
                context.startActivity(intentToStart);
                if (transitionType != 0) {
                    // The style array's first two entries are passed as the enter and exit
                    // animations.
                    int[] transition = PageTransition.getTransitionStyle(transitionType);
                    context.overridePendingTransition(transition[0], transition[1]);
                }
            } else {
                // Starting from the application context requires NEW_TASK. The toast is shown only
                // when noToast is 0, which is what every caller in this class passes.
                intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentToStart);
                if (noToast == 0) {
                    toast.show();
                }
            }

        } else {
            Log.e(TAG, "Unable to create intent for page(" + pageId + ") with type " + pageType);
            return false;
        }
        return true;
    }
}
