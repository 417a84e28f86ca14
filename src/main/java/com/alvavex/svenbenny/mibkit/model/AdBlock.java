/*
 * Describes an ad slot by three strings (a type, an ad key and a parameter string) and builds the
 * matching banner view when asked. getView picks the ad network from the type, then creates and
 * stores the view. onResume, onPause and onDestroy pass the host's lifecycle on to that stored
 * view. Only the three strings travel through a parcel, so after restoring, getView has to run
 * again to rebuild the view and the activity reference.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Parcel;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;

import java.util.HashMap;
import java.util.Map;

public class AdBlock extends AbstractBlockItem {

  private PublisherAdRequest mAdRequest;
  private PublisherAdView mAdView;
  private AdMarvelView mAdMarvelView;
  /**
   * Ad size in density-independent units, measured from the laid-out view; both stay 0 until the
   * first layout pass.
   */
  private int mAdViewWidth;
  private int mAdViewHeight;
  /**
   * The context given to getView, cast to an activity; the AdMarvel view needs it later for resume
   * and pause.
   */
  private Activity mActivity;
  private Map<String, Object> mTargetParams;
  /**
   * Fallback sent as APP_VERSION when the package lookup fails.
   */
  private String mAppVersion = "1.0";

  /**
   * Pieces of mParameters split on '='; only the second piece is used, as the banner id.
   */
  private String[] mBannerId;

  /**
   * Selects the ad network; getView and the lifecycle methods act only on "admarvel" and
   * "googleadmob".
   */
  private String mType = null;
  private String mAdKey = null;
  private String mParameters = null;

  public AdBlock() {

  }

  public AdBlock(Parcel in) {
    readFromParcel(in);
  }

  /**
   * Rebuilds a block from the three strings that writeToParcel wrote.
   */
  public static final Creator<AdBlock> CREATOR = new Creator() {
    @Override
    public AdBlock createFromParcel(Parcel in) {
      return new AdBlock(in);
    }

    @Override
    public AdBlock[] newArray(int size) {
      return new AdBlock[size];
    }
  };

  public String getType() {
    return mType;
  }

  public void setType(String mType) {
    this.mType = mType;
  }

  public String getAdKey() {
    return mAdKey;
  }

  public void setAdKey(String mAdKey) {
    this.mAdKey = mAdKey;
  }

  public String getParameters() {
    return mParameters;
  }

  public void setParameters(String mParameters) {
    this.mParameters = mParameters;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes type, key and parameters in this order; readFromParcel must read them back in the same
   * order, and no view state is saved.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mType);
    dest.writeString(mAdKey);
    dest.writeString(mParameters);
  }

  private void readFromParcel(Parcel in) {
    mType = in.readString();
    mAdKey = in.readString();
    mParameters = in.readString();
  }

  /**
   * Returns null for any type other than the two recognised ones. The context must be an activity,
   * since it is cast without a check. For "admarvel", mParameters must contain '=': for example
   * "id=42" splits into ["id", "42"] and "42" becomes the banner id, while mAdKey is passed as the
   * adType argument.
   */
  @Override
  public View getView(Context context) {
    mActivity = (Activity) context;
    View tempView = null;
    if (mType.equals("admarvel")) {
      mBannerId = mParameters.split("=");
      tempView = initAdMarvelBannerAds(mActivity, mAdKey, mBannerId[1]);
    } else if (mType.equals("googleadmob")) {
      tempView = initGoogleDoubleClickBannerAds(mActivity, mAdKey);
    }
    return tempView;
  }

  /**
   * Ad size and unit id are applied only after the first layout, because the size comes from the
   * view's own laid-out bounds, so no ad loads until the returned view has been laid out.
   */
  private View initGoogleDoubleClickBannerAds(final Activity activity, final String adUnitId) {


    mAdView = new PublisherAdView(activity);
    mAdView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // Converts pixels to dp with the system density; for example 720 px at density 2.0
            // gives 360, and the cast drops any fraction.
            mAdViewWidth = (int) (mAdView.getWidth() / Resources.getSystem().getDisplayMetrics().density);

            mAdViewHeight = (int) (mAdView.getHeight() / Resources.getSystem().getDisplayMetrics().density);

            final AdSize adSize = new AdSize(mAdViewWidth, mAdViewHeight);
            mAdView.setAdSizes(adSize);
            mAdView.setAdUnitId(adUnitId);

            mAdRequest = new PublisherAdRequest.Builder().build();
            mAdView.loadAd(mAdRequest);
            // Removing the listener after the first pass makes the ad request run once rather than
            // on every later layout.
            mAdView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          }
        });
    // Each ad click stores an analytics event row whose id is looked up by the name "Ad click",
    // using the activity passed in.
    mAdView.setAdListener(new AdListener() {
      @Override
      public void onAdClicked() {
        super.onAdClicked();
        AppEvents appEvents = new AppEvents();
        String eventId = new AlvaVexAnalyticsEvents().getEventId("Ad click");
        appEvents.setAnalytics_event_id(eventId);
        PushEventInDB.getInstance().insertInDB(activity, appEvents);
      }
    });
    return mAdView;
  }

  /**
   * Initialises the SDK with an empty map, creates an auto-height banner that wraps its content,
   * then requests an ad with the app version as the only targeting value.
   */
  private View initAdMarvelBannerAds(Activity mContext, String adType, String bannerId) {
    // If the package cannot be found, mAppVersion keeps its previous value, initially "1.0".
    try {
      mAppVersion = mContext.getPackageManager().getPackageInfo(
          mContext.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    AdMarvelUtils.initialize(mContext, new HashMap<String, String>());
    mAdMarvelView = new AdMarvelView(mContext, com.admarvel.android.ads.AdSize.HEIGHT_AUTO);
    mAdMarvelView.setLayoutParams(new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT));

    try {
      mAppVersion = mContext.getPackageManager().getPackageInfo(
          mContext.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // A new map on every call, holding only the APP_VERSION entry.
    mTargetParams = new HashMap<String, Object>();
    mTargetParams.put("APP_VERSION", mAppVersion);
    mAdMarvelView.requestNewAd(mTargetParams, adType, bannerId);
    return mAdMarvelView;
  }

  /**
   * Resumes only the view that getView built for the current type; the null checks cover calls
   * made before getView. mType must be set here, as it is compared directly.
   */
  public void onResume() {
    if (mType.equals("admarvel")) {
      if (mAdMarvelView != null) {
        mAdMarvelView.resume(mActivity);
      }
    } else if (mType.equals("googleadmob")) {
      if (mAdView != null) {
        mAdView.resume();
      }
    }
  }

  /**
   * Pause counterpart of onResume; the AdMarvel view is given the stored activity.
   */
  public void onPause() {
    if (mType.equals("admarvel")) {
      if (mAdMarvelView != null) {
        mAdMarvelView.pause(mActivity);
      }
    } else if (mType.equals("googleadmob")) {
      if (mAdView != null) {
        mAdView.pause();
      }
    }
  }

  /**
   * Destroys whichever view getView built for the current type; the fields still refer to it
   * afterwards.
   */
  public void onDestroy() {
    if (mType.equals("admarvel")) {
      if (mAdMarvelView != null) {
        mAdMarvelView.destroy();
      }
    } else if (mType.equals("googleadmob")) {
      if (mAdView != null) {
        mAdView.destroy();
      }
    }
  }
}
