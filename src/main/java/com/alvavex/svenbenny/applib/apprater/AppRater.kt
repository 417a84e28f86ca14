/*
 * Decides when to ask the user to rate the app, using counters kept in one SharedPreferences file.
 * incrementAppLaunchCount and incrementEventHit bump the launch and event counts, and
 * rateUsPopCheck compares those counts and the first-launch time with the thresholds set by
 * setValues. When every threshold is met, the dialog is posted two seconds later, and showing it
 * clears the stored data so the cycle starts over. The thresholds and the showing flag live in the
 * companion object, so every instance shares them, while getInstance keeps a single instance and
 * points it at the newest activity.
 */
package com.alvavex.svenbenny.applib.apprater

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.widget.ImageView
import android.widget.TextView

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R

class AppRater(var activity: Activity) {

    var prefs: SharedPreferences

    init {
        // Mode 0 is Context.MODE_PRIVATE; the file holds both counters, the first-launch time and
        // the don't-show flag.
        prefs = activity.getSharedPreferences(APP_RATER_PREFERENCE, 0)
    }

    /**
     * Sets the thresholds for showing the rating popup.
     */
    fun setValues(maxDays: Int, maxLaunchCount: Int, maxEventCount: Int) {
        // These write companion fields, so they change the thresholds for every AppRater; with all
        // three at 0, incrementEventHit skips the check entirely.
        MAX_DAYS_COUNT = maxDays
        MAX_LAUNCH_COUNT = maxLaunchCount
        MAX_EVENT_COUNT = maxEventCount
    }

    /**
     * Check for app ratings.
     */
    fun rateUsPopCheck() {
        // Once the rate button has set this flag, the check returns at once and never posts a
        // dialog.
        val dontShowAgain = prefs.getBoolean(DONT_SHOW_AGAIN, false)
        if (dontShowAgain) return
        val editor = prefs.edit()

        // Get count values
        val eCount = prefs.getLong(APP_EVENT_COUNT, 0)
        val launchCount = prefs.getLong(APP_LAUNCH_COUNT, 0)
        var launchTimeStamp = prefs.getLong(APP_LAUNCH_DATE, 0)

        // Check and add device time.
        if (launchTimeStamp == 0L) {
            launchTimeStamp = System.currentTimeMillis()
            editor.putLong(APP_LAUNCH_DATE, launchTimeStamp)
        }

        // Days are converted to milliseconds in Long arithmetic; for example, MAX_DAYS_COUNT 3
        // gives 3 * 86,400,000 = 259,200,000 ms after the recorded time.
        if (System.currentTimeMillis() >= launchTimeStamp + MAX_DAYS_COUNT.toLong() * 24L * 60L * 60L * 1000L) {
            if (launchCount >= MAX_LAUNCH_COUNT && eCount >= MAX_EVENT_COUNT) {
                // Handler() binds to the calling thread's Looper. After 2000 ms the runnable
                // checks isPopUpShowing again and skips the dialog if one is marked as showing.
                Handler().postDelayed({
                    if (!isPopUpShowing) {
                        rateUsPopUp(editor)
                    }
                }, 2000)
            }
        }
        // This saves the start time if it was just recorded; the same editor object is later
        // handed to the popup.
        editor.apply()
    }

    private fun rateUsPopUp(editor: SharedPreferences.Editor) {
        isPopUpShowing = true
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogRateReview)
        val inflater = activity.layoutInflater
        val dial = inflater.inflate(R.layout.dialog_rate_review, null)
        val rateReviewTitle = dial.findViewById(R.id.rate_review_title) as TextView
        val rateReviewImg = dial.findViewById(R.id.rate_review_img) as ImageView

        // The layout's own title text gets a space, the app name and a question mark appended.
        val title = rateReviewTitle.text.toString() + " " + getApplicationName(activity) + "?"
        rateReviewTitle.text = title

        rateReviewImg.setImageResource(R.drawable.app_icon)
        builder.setView(dial)
        // Because the dialog can't be cancelled, it closes only through one of its two buttons.
        builder.setCancelable(false)
        // Choosing to rate stores DONT_SHOW_AGAIN before opening the store, so every later
        // rateUsPopCheck stops at its first test.
        builder.setPositiveButton(R.string.rate_us_positive_btn,
                DialogInterface.OnClickListener { di, i ->
                    editor.putBoolean(DONT_SHOW_AGAIN, true).apply()
                    rateAction()
                    isPopUpShowing = false
                    di.dismiss()
                })
        builder.setNegativeButton(R.string.rate_us_negative_btn, PopUpDismissListener)

        // The dialog is shown only while the activity is not finishing. Showing it wipes every
        // stored count and the start time, so all thresholds must be reached again from zero.
        if (!activity.isFinishing) {
            builder.show()
            isPopUpShowing = false
            clearData(editor)
        }
    }

    /**
     * Redirects user when "Rate us" Selected
     */
    private fun rateAction() {
        // The URL_1 address is tried first; if no activity can handle it
        // (ActivityNotFoundException), the same package id is opened through URL_2 without the
        // extra flags.
        val uri = Uri.parse(URL_1 + activity.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(flags())
        try {
            activity.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(URL_2 + activity.packageName)))
        }

    }

    private fun flags(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or Intent.FLAG_ACTIVITY_MULTIPLE_TASK

        }
        return Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
    }

    /**
     * Increment Event/Action performed.
     */
    fun incrementEventHit() {
        // Counts one event and saves it, then runs the popup check unless every threshold is 0.
        val editor = prefs.edit()
        var dCount = prefs.getLong(APP_EVENT_COUNT, 0)
        dCount++
        editor.putLong(APP_EVENT_COUNT, dCount)
        editor.apply()
        if (MAX_DAYS_COUNT > 0 || MAX_EVENT_COUNT > 0 || MAX_LAUNCH_COUNT > 0) {
            rateUsPopCheck()
        }
    }

    /**
     * Increment the app launch count.
     */
    fun incrementAppLaunchCount() {
        // Only counts launches; it does not run the popup check itself.
        val editor = prefs.edit()
        var dCount = prefs.getLong(APP_LAUNCH_COUNT, 0)
        dCount++
        editor.putLong(APP_LAUNCH_COUNT, dCount)
        editor.apply()
    }

    private fun clearData(editor: SharedPreferences.Editor) {
        editor.clear()
        editor.apply()
    }

    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means the label has no string resource, so nonLocalizedLabel is read
        // instead.
        return if (stringId == 0)
            applicationInfo.nonLocalizedLabel.toString()
        else
            context.getString(stringId)
    }

    companion object {
        // Thresholds to check for showing the Rate us Popup.
        private var MAX_DAYS_COUNT = 0
        private var MAX_LAUNCH_COUNT = 0
        private var MAX_EVENT_COUNT = 0

        private val APP_RATER_PREFERENCE = "app_rater_prefs"
        private val DONT_SHOW_AGAIN = "dont_show_again"
        private val APP_EVENT_COUNT = "event_count"
        private val APP_LAUNCH_COUNT = "launch_count"
        private val APP_LAUNCH_DATE = "date_first_launch"
        /**
         * Marks a dialog as shown; PopUpDismissListener resets it when the negative button is
         * pressed.
         */
        var isPopUpShowing = false

        private val URL_1 = "market://details?id="
        private val URL_2 = "http://play.google.com/store/apps/details?id="
        var mInstance: AppRater? = null

        /**
         * Returns the shared instance, creating it on first use.
         */
        @Synchronized
        fun getInstance(activity: AlvaVexActivity): AppRater {
            if (mInstance == null) {
                mInstance = AppRater(activity)
            } else {
                mInstance!!.activity = activity
            }
            return mInstance as AppRater
        }
    }
}
