/*
 * Styles the action bar as the navigation drawer moves. While the drawer slides, the bar colour is
 * blended from a base colour towards opaque black. When the drawer closes, the colour is reset
 * depending on which fragment is visible. The base colour is the custom action bar colour when the
 * back stack holds at most one entry, and grey otherwise. Opening and closing both rebuild the
 * options menu and post an IssueSelectedEvent on the default EventBus. The shared ColorDrawable is
 * changed in place and set back on the support action bar on close.
 */
package com.alvavex.svenbenny.applib

import android.animation.IntEvaluator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.view.View

import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent

import de.greenrobot.event.EventBus

open class AlvaVexDrawerToggle(
        private val mActivity: AlvaVexActivity,
        private val mDrawerLayout: DrawerLayout,
        drawerImageRes: Toolbar,
        openDrawerContentDescRes: Int,
        closeDrawerContentDescRes: Int,
        private val mActionBarDrawable: ColorDrawable
) : ActionBarDrawerToggle(
    mActivity
    , mDrawerLayout
    , drawerImageRes
    , openDrawerContentDescRes
    , closeDrawerContentDescRes
) {
    /**
     * IntEvaluator interpolates linearly as start + fraction × (end − start), truncated to an int.
     */
    private val evaluator = IntEvaluator()

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        super.onDrawerSlide(drawerView, slideOffset)
        var color1 = mActivity.resources.getColor(R.color.custom_actionbar_background_color)
        val fragmentManager = mActivity.supportFragmentManager
        val stackCount = fragmentManager.backStackEntryCount
        // With more than one back stack entry, the slide starts from grey instead of the custom
        // colour.
        if (stackCount > 1) {
            color1 = mActivity.resources.getColor(R.color.solid_grey_40)
        }
        // blend the action bar colour towards opaque black as the drawer opens
        val alpha = evaluator.evaluate(
                slideOffset
                , Color.alpha(color1)
                , 255
        )
        // At offset 0 the base colour is kept, and at offset 1 the result is alpha 255 with RGB 0,
        // which is opaque black. At offset 0.25, a red channel of 200 becomes 200 + 0.25 × (0 −
        // 200) = 150.
        val red = evaluator.evaluate(
                slideOffset
                , Color.red(color1)
                , 0
        )
        val green = evaluator.evaluate(
                slideOffset
                , Color.green(color1)
                , 0
        )
        val blue = evaluator.evaluate(
                slideOffset
                , Color.blue(color1)
                , 0
        )
        val color = Color.argb(alpha, red, green, blue)

        mActionBarDrawable.color = color

        // Below API 17 the title display is switched on and then off, which leaves it hidden. The
        // !! requires a support action bar to be set.
        if (Build.VERSION.SDK_INT < 17) {
            mActivity.supportActionBar!!.setDisplayShowTitleEnabled(true)
            mActivity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        mActivity.invalidateOptionsMenu()
        // On open, the event is posted with no GUID set.
        EventBus.getDefault().post(
                IssueSelectedEvent()
        )
    }

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)

        val fragmentManager = mActivity.supportFragmentManager

        mActivity.invalidateOptionsMenu()

        // The three checks below run one after another, and each overwrites the colour, so only
        // the last one decides the result. The colour is custom if the zip reader, PDF or grid
        // fragment is visible, and grey otherwise.
        if (fragmentManager.backStackEntryCount > 1) {
            // The lookups use as?, so a missing tag or a fragment of another type gives null,
            // which counts as not visible.
            val fzrf = mActivity.supportFragmentManager
                    .findFragmentByTag(
                            mActivity.resources.getString(R.string.non_mib_content_title)
                    ) as? ZipReaderFragment
            if (fzrf != null && fzrf.isVisible) {
                mActionBarDrawable.setColor(
                        mActivity.resources.getColor(R.color.custom_actionbar_background_color)
                )
            } else {
                mActionBarDrawable.setColor(mActivity.resources.getColor(R.color.solid_grey_40))
            }

            val spf = mActivity.supportFragmentManager
                    .findFragmentByTag(
                            mActivity.resources.getString(R.string.pdf_content)) as? ShowPdfContentFragment
            if (spf != null && spf.isVisible) {
                mActionBarDrawable.setColor(
                        mActivity.resources.getColor(R.color.custom_actionbar_background_color)
                )
            } else {
                mActionBarDrawable.setColor(mActivity.resources.getColor(R.color.solid_grey_40))
            }

            val tgf = mActivity.supportFragmentManager
                    .findFragmentByTag(
                            mActivity.resources.getString(R.string.grid_content)
                    ) as? BaseFragment
            if ((fzrf != null && fzrf.isVisible) || (spf != null && spf.isVisible) || (tgf != null && tgf.isVisible)) {
                mActionBarDrawable.setColor(
                        mActivity.resources.getColor(R.color.custom_actionbar_background_color)
                )
            } else {
                mActionBarDrawable.setColor(mActivity.resources.getColor(R.color.solid_grey_40))
            }
        } else {
            // With at most one back stack entry, the custom colour is used.
            mActionBarDrawable.setColor(
                    mActivity.resources.getColor(R.color.custom_actionbar_background_color)
            )
        }

        // The changed drawable is set on the support action bar again after every close.
        mActivity.supportActionBar!!.setBackgroundDrawable(
                mActionBarDrawable
        )
        val entryCount = fragmentManager.backStackEntryCount

        // Applies only when the top back stack entry's name equals the now-reading title. The
        // entryCount > 0 check keeps getBackStackEntryAt from being called with index −1 on an
        // empty stack.
        if ((entryCount > 0) &&
                mActivity.resources.getString(
                        R.string.nowreading_title
                ) ==
                fragmentManager.getBackStackEntryAt(
                        fragmentManager.backStackEntryCount - 1
                ).name
        ) {
            // Uses a plain as cast, so the fragment with this tag must exist and be a
            // ContentFragment, unlike the as? lookups above.
            val cf = mActivity.supportFragmentManager
                    .findFragmentByTag(
                            mActivity.resources.getString(R.string.nowreading_title)
                    ) as ContentFragment
            val mibIssue = cf.mibIssue
            // The event is posted only when both the issue and its GUID are non-null. Otherwise
            // closing posts nothing.
            if (mibIssue != null
                    && mibIssue.issueGUID != null
            ) {
                val evt = IssueSelectedEvent()
                evt.mIssueGUID = mibIssue.issueGUID
                EventBus.getDefault().post(evt)
            }
        }
    }
}
