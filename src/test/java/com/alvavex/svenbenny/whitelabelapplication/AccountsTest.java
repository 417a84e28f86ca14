package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.AppHost.drawer;
import static com.alvavex.svenbenny.whitelabelapplication.AppHost.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.alvavex.svenbenny.mibkit.ShadowPdfRenderer;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Accounts from the start: the My Account page's login and logout, and social sign-in through Firebase Auth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PlatformFilter.class, AppHost.DeviceDownloadManager.class, ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class AccountsTest {
    @Rule public final AppHost host = new AppHost();

    @Test
    @Config(instrumentedPackages = "issue17.myAccountLogin")
    public void myAccountLoginEntitlesTheSessionsIssuesAndLogoutTakesThemAway() throws Exception {
        WhiteLabelActivity activity = launchWithMyAccount();
        WebView page = myAccount(activity);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().matches(
                host.stub.baseUrl() + "v1/my_account\\?session_token=&initial_launch=1&promo_code=WELCOME&hardware_id=.+"));

        follow(page, "alvavex://myaccountview/login/subscriber");
        AppHost.idleUntil(() -> AppHost.myIssues(activity).size() == 2, () -> show(activity));
        assertEquals(Arrays.asList("Sample grid issue", "Sample MIB issue"), AppHost.myIssues(activity));
        assertEquals("Welcome: your promotion is active", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        follow(myAccount(activity), "alvavex://myaccountview/logout");
        AppHost.idleUntil(() -> AppHost.myIssues(activity).isEmpty() && AppHost.libraryShown(activity), () -> show(activity));
        assertEquals(new ArrayList<String>(), AppHost.myIssues(activity));
    }

    @Test
    @Config(instrumentedPackages = "issue17.socialSignIn", shadows = AppHost.Brand.class)
    public void eachSocialSignInPostsItsLoginAndShowsLogout() throws Exception {
        LoginManager.getInstance().signInForTest(new AccessToken("facebook-token", "42"));
        GraphRequest.signedInProfile = new JSONObject().put("name", "Ann Reader").put("email", "ann@example.com");
        WhiteLabelActivity activity = launchWithSocialSignIn();
        signIn(activity, R.id.fb_login_button);
        assertEquals("facebook Ann Reader ann@example.com", login(0, "name", "email"));
        assertEquals(Arrays.asList("Now Reading", "Issues", "Favorites", "Help", "Logout", "About"), drawer(activity));

        signOut(activity);
        GoogleSignIn.signInForTest(new GoogleSignInAccount("google-id-token", "Ann Reader", "Ann", "Reader", "ann@example.com", null));
        signIn(activity, R.id.google_login_button);
        assertEquals("google Ann Reader ann@example.com", login(1, "person_name", "person_email"));

        signOut(activity);
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("token", "secret"), "annreader"));
        signIn(activity, R.id.twitter_login_button);
        assertEquals("twitter Ann Reader annreader", login(2, "name", "screen_name")); // Twitter's users/show: the backend stand-in's data
    }

    /** Taps the sign-in dialog's button of a provider (Google's sign-in screen answering): Logout in the drawer, the dialog gone. */
    private static void signIn(WhiteLabelActivity activity, int button) throws Exception {
        signInDialog(activity).getView().findViewById(button).performClick();
        ShadowActivity.IntentForResult googleScreen = shadowOf(activity).getNextStartedActivityForResult();
        if (googleScreen != null) { // its answer's extras (the account) are GoogleSignIn's to read
            shadowOf(activity).receiveResult(googleScreen.intent, Activity.RESULT_OK, new Intent().putExtras(new Bundle()));
        }
        AppHost.idleUntil(() -> drawer(activity).contains("Logout"), () -> show(activity));
        assertNull(signInDialog(activity));
    }

    /** The drawer's Logout: signed out, the sign-in dialog again. */
    private static void signOut(WhiteLabelActivity activity) throws Exception {
        AppHost.tapDrawerItem(activity, "Logout");
        AppHost.idleUntil(() -> signInDialog(activity) != null && !drawer(activity).contains("Logout"), () -> show(activity));
    }

    /** The source and these fields of the {@code index}th social login the backend was sent. */
    private String login(int index, String... fields) throws Exception {
        JSONObject login = new JSONObject(host.stub.posted("social_logins").get(index)).getJSONObject("login_data");
        String told = login.getString("source");
        for (String field : fields) told += " " + login.get(field);
        return told;
    }

    /** The app with the backend's subscription API in production and its My Account page at the backend. */
    private WhiteLabelActivity launchWithMyAccount() throws Exception {
        host.edit("config.json", s -> s.replace("\"state\": \"inactive\"", "\"state\": \"production\"")
                .replace("\"initial_launch\": false", "\"initial_launch\": true, \"url\": \"{{base}}v1/my_account\""));
        return host.launch(AppHost::libraryShown);
    }

    /** The app of a brand with social sign-in by Facebook, Google and Twitter. */
    private WhiteLabelActivity launchWithSocialSignIn() throws Exception {
        for (String bool : new String[] {"fcm_json_enabled", "brand_enable_social_sign_in", "enable_facebook_sign_in",
                "enable_google_sign_in", "enable_twitter_sign_in"}) {
            AppHost.Brand.bools.put(bool, true);
        }
        WhiteLabelActivity activity = host.launch(AppHost::libraryShown);
        assertTrue(signInDialog(activity).getDialog().isShowing());
        return activity;
    }

    private static DialogFragment signInDialog(WhiteLabelActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("socialLoginDialog");
    }

    /** The My Account page, opened from the drawer. */
    private static WebView myAccount(WhiteLabelActivity activity) throws Exception {
        AppHost.tapDrawerItem(activity, activity.getString(R.string.myaccount_title));
        AppHost.idleUntil(() -> activity.findViewById(R.id.myaccount_webview) != null, () -> show(activity));
        return activity.findViewById(R.id.myaccount_webview);
    }

    /** The page following one of its links. */
    private static void follow(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
