// Stand-in for the support library's MenuItemCompat (not served here): the platform MenuItem's own action provider.
package android.support.v4.view;

import android.view.ActionProvider;
import android.view.MenuItem;

public class MenuItemCompat {
    public static ActionProvider getActionProvider(MenuItem item) {
        return item.getActionProvider();
    }
}
