// Stand-in for the support library's PagerTabStrip (not served here): a row of the ViewPager's page titles beside it;
// a tap shows that page.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerTabStrip extends LinearLayout {
    private int indicatorColor;
    private PagerAdapter observed;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            removeAllViews();
            showTitles();
        }
    };

    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabIndicatorColorResource(int resId) {
        indicatorColor = getContext().getColor(resId);
    }

    private ViewPager findPager() {
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ViewPager) return (ViewPager) parent.getChildAt(i);
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        showTitles();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void showTitles() {
        final ViewPager pager = findPager();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter != observed) { // as the platform's strip, the titles follow the adapter's data
            if (observed != null) observed.unregisterDataSetObserver(observer);
            if (adapter != null) adapter.registerDataSetObserver(observer);
            observed = adapter;
        }
        int count = adapter == null ? 0 : adapter.getCount();
        if (getChildCount() != count) {
            removeAllViews();
            for (int i = 0; i < count; i++) {
                final int page = i;
                TextView tab = new TextView(getContext());
                tab.setText(adapter.getPageTitle(i));
                tab.setGravity(Gravity.CENTER);
                tab.setOnClickListener(v -> pager.setCurrentItem(page));
                addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(pager != null && i == pager.getCurrentItem() ? indicatorColor : 0);
        }
    }
}
