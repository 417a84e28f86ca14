// Stand-in for the support library's FragmentActivity (not served here): an Activity whose support fragments use the platform's manager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager mFragments;

    public FragmentManager getSupportFragmentManager() {
        if (mFragments == null) mFragments = new FragmentManager(getFragmentManager());
        return mFragments;
    }
}
