// Stand-in for the support library's DrawerLayout (not served here): the child with layout_gravity start is a drawer shown over the content when opened.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_SETTLING = 2;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private DrawerListener mListener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = findDrawer();
        if (drawer != null) drawer.setVisibility(GONE);
    }

    private View findDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if (gravity != -1 && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) != 0) {
                return child;
            }
        }
        return null;
    }

    public void setDrawerListener(DrawerListener listener) {
        mListener = listener;
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer();
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer();
        if (drawer == null || drawer.getVisibility() == VISIBLE) return;
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
        if (mListener != null) {
            mListener.onDrawerStateChanged(STATE_SETTLING);
            mListener.onDrawerSlide(drawer, 1f);
            mListener.onDrawerOpened(drawer);
            mListener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer();
        if (drawer == null || drawer.getVisibility() != VISIBLE) return;
        drawer.setVisibility(GONE);
        if (mListener != null) {
            mListener.onDrawerStateChanged(STATE_SETTLING);
            mListener.onDrawerSlide(drawer, 0f);
            mListener.onDrawerClosed(drawer);
            mListener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    public void closeDrawers() {
        closeDrawer(Gravity.START);
    }
}
