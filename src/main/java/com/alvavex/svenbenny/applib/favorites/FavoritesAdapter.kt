/*
 * Renders each bookmark row from the adapter's cursor as a list item with a thumbnail, the
 * bookmark name and a remove button. getView positions the shared cursor, reads the favorites
 * columns and picks an image source from the availability flag and issue type. A click on the
 * remove button tells the hosting activity through FavoriteCallbacks, posts a FavoriteEvent on the
 * default EventBus and stores an analytics row through PushEventInDB.
 */
package com.alvavex.svenbenny.applib.favorites

import android.app.Activity
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import com.alvavex.designd.library.model.LocalIssueModel
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus
import java.io.File

/**
 * mActivity must implement FavoriteCallbacks, or the cast in the remove button's click listener
 * throws ClassCastException.
 */
class FavoritesAdapter(private val mActivity: Activity, layout: Int, cursor: Cursor?, from: Array<String>, to: IntArray, private val mFlags: Int) : SimpleCursorAdapter(mActivity, layout, cursor, from, to, 0) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row: View

        // A recycled row is reused as it is; a new row is inflated with a null parent, so the item
        // layout's root layout params are not applied.
        if (convertView == null) {
            val inflater = LayoutInflater.from(mActivity)
            row = inflater.inflate(R.layout.favorites_item, null)
        } else {
            row = convertView
        }

        val c = cursor
        // One cursor serves every row, so it is moved before each read; the values are copied into
        // locals so the click listener keeps this row's ids after the cursor moves on.
        c.moveToPosition(position)

        val issueType = c.getString(c.getColumnIndex(FavoritesDatabaseHelper.COLUMN_TYPE))
        val magazineId = c.getString(c.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))
        val verticalId = c.getString(c.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID))
        val issueIdStr = c.getString(c.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE))

        val imageView = row.findViewById<ImageView>(R.id.bookmark_thumbnail)

        val isInStore = c.getInt(c.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE))

        //TODO: Why even display a bookmark, if not even the magazine is available on the device
        if (isInStore == 1) {
            // Integer.valueOf throws if COLUMN_TYPE is null or not numeric; type 1 treats
            // magazineId as a local issue folder and shows that issue's cover.
            if (Integer.valueOf(issueType) == 1) {
                val localIssue = LocalIssueModel.modelFromPath(File(magazineId))
                ImageLoader.getInstance().displayImage(localIssue?.coverPath, imageView)
            } else {
                // For magazineId "/m" and verticalId "v3" this gives
                // "/m/verticals/v3/thumbnails/v3_stwt_00.jpg".
                var imagePath = magazineId + File.separator + "verticals" + File.separator + verticalId + File.separator + "thumbnails" + File.separator + verticalId + PORTRAIT_SUFFIX

                // For pdf issues the vertical id is used as a file name directly inside the issue
                // folder.
                if (issueIdStr != null && issueIdStr == "pdf") {
                    imagePath = "$magazineId/$verticalId"
                }

                ImageLoader.getInstance().displayImage("file:///$imagePath", imageView)
            }
        } else {
            // Bookmarks whose issue is not on the device show a download icon instead of a
            // thumbnail.
            imageView.setImageResource(R.drawable.ic_cloud_download_black_24dp)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
        }

        val name = c.getString(c.getColumnIndex(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME))
        val verticalName = row.findViewById<TextView>(R.id.vertical_name)
        verticalName.setText(name)

        val verticalPosition = c.getInt(c.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))

        val button = row.findViewById<ImageView>(R.id.remove_bookmark_button)
        // The activity callback runs first, then the bus event, then the analytics row is stored.
        button.setOnClickListener(View.OnClickListener {
            (mActivity as FavoriteCallbacks).onFavoriteRemoved(magazineId, verticalId)

            val favoriteEvent = FavoriteEvent()
            // event type for removing a bookmarked vertical
            favoriteEvent.mType = 2
            favoriteEvent.mIssueID = magazineId
            favoriteEvent.mVerticalID = verticalId
            favoriteEvent.mVerticalPosition = verticalPosition
            EventBus.getDefault().post(favoriteEvent)

            val verticalEvents = VerticalEvents()
            // The analytics event id is looked up by its label, and the issue id is taken from the
            // stored issue path.
            verticalEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Remove bookmark")
            verticalEvents.vertical_id = verticalId
            verticalEvents.issue_id = IssueIdFromPath.getIssueID(magazineId)
            PushEventInDB.getInstance().insertInDB(mActivity, verticalEvents)
        })

        return row
    }

    companion object {

        private val PORTRAIT_SUFFIX = "_stwt_00.jpg"
    }
}
