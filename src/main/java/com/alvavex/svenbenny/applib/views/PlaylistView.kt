/*
 * Shows a PlaylistPlayer's tracks in a ListView and ties a media controller view to the same
 * player. onFinishInflate finds the child views, fills the adapter from the player's metadata if a
 * player is already set, and routes row taps, the controller's two navigation buttons and its
 * play/pause button to the player. setPlayer may run before or after inflation: it moves the state
 * listener to the new player, and refills the adapter and controller only if they already exist.
 * Player start, pause and stop callbacks re-mark the current track and refresh the controller.
 */
package com.alvavex.svenbenny.applib.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView

class PlaylistView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle), AlvavexMediaPlayer.OnMediaStateChangedListener {

    companion object {
        private val LOG_TAG = "PlaylistView"
    }

    private var mPlaylistAdapter: PlaylistAdapter? = null

    private var mPlaylistListView: ListView? = null

    private var mMediaController: AlvavexMediaControllerView? = null

    private var mPlayer: PlaylistPlayer? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        // In the layout editor preview there is no player, so the view lookups and wiring are
        // skipped.
        if (this.isInEditMode) {
            return
        }

        mPlaylistListView = findViewById(R.id.playlistList) as ListView
        val items = ArrayList<MediaMetaData>()

        // If setPlayer has not been called yet, the list starts empty and setPlayer fills it later
        // through the same adapter.
        if (mPlayer != null) {
            val itemCount = mPlayer!!.count()

            // With a count of zero the range 0..-1 is empty and nothing is added.
            for (i in 0..itemCount - 1) {
                items.add(mPlayer!!.getMetadata(i))
            }
        }

        mPlaylistAdapter = PlaylistAdapter(context, R.layout.playlist_item, items)
        mPlaylistListView!!.adapter = mPlaylistAdapter
        mPlaylistListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                if (mPlayer == null) {
                    return
                }

                // Tapping the row that is already current toggles pause and resume; tapping any
                // other row switches playback to that position.
                if (mPlayer!!.getCurrentItemIndex() == position) {
                    if (mPlayer!!.isPlaying) {
                        mPlayer!!.pause()
                    } else {
                        mPlayer!!.start()
                    }
                } else {
                    mPlayer!!.play(position)
                }
            }
        }

        mMediaController = findViewById(R.id.playlistMediaController) as AlvavexMediaControllerView
        mMediaController!!.setMediaPlayer(mPlayer)
        mMediaController!!.setPrevNextListeners(View.OnClickListener { if (mPlayer != null) mPlayer!!.playNext() }
            , View.OnClickListener { if (mPlayer != null) mPlayer!!.playPrevious() })

        // Without a player the adapter keeps its initial selection of 0.
        if (mPlayer != null) {
            mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.getCurrentItemIndex())
        }

        mMediaController!!.setPlayPauseButtonListener { if (mPlayer != null) {
            // Before the player is initialized there is nothing to pause or resume, so playNext is
            // asked to start playback instead.
            if (mPlayer!!.isInitialized) {
                mMediaController!!.doPauseResume()
            } else {
                mPlayer!!.playNext()
            }
        }
        }

        mMediaController!!.forceUpdate()
    }

    fun setPlayer(player: PlaylistPlayer) {

        // Unregistering from the old player stops its state changes from moving the highlight for
        // a list it no longer backs.
        if (mPlayer != null) {
            mPlayer!!.setOnMediaStateChangedListener(null)
        }

        mPlayer = player
        if (mPlayer != null) {
            mPlayer!!.setOnMediaStateChangedListener(this)
        }

        // A null adapter means inflation has not happened yet; onFinishInflate will read the new
        // player's items then.
        if (mPlaylistAdapter != null) {
            mPlaylistAdapter!!.clear()

            if (mPlayer != null) {
                val items = ArrayList<MediaMetaData>()
                val itemCount = mPlayer!!.count()

                for (i in 0..itemCount - 1) {
                    items.add(mPlayer!!.getMetadata(i))
                }

                mPlaylistAdapter!!.addAll(items)
                mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.getCurrentItemIndex())
            }
        }

        if (mMediaController != null) {
            mMediaController!!.setMediaPlayer(mPlayer)
        }
    }

    /**
     * These callbacks assume inflation has created the adapter and controller and that mPlayer is
     * set, since the listener is only registered from setPlayer.
     */
    override fun onStart(mmp: AlvavexMediaPlayer) {
        LogUtils.d(LOG_TAG, "onStart")
        mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.getCurrentItemIndex())
        mMediaController!!.forceUpdate()
    }

    override fun onPause(mmp: AlvavexMediaPlayer) {
        mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.getCurrentItemIndex())
        mMediaController!!.forceUpdate()
    }

    override fun onStop(mmp: AlvavexMediaPlayer) {
        mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.getCurrentItemIndex())
        mMediaController!!.forceUpdate()
    }

    /**
     * The items list is the ArrayAdapter's backing list, so clear and addAll in setPlayer change
     * what items[position] returns here.
     */
    private inner class PlaylistAdapter internal constructor(context: Context, textViewResourceId: Int, private val items: ArrayList<MediaMetaData>) : ArrayAdapter<MediaMetaData>(context, textViewResourceId, items) {

        private var selectedIndex = 0

        internal fun setSelectedIndex(index: Int) {
            LogUtils.d(LOG_TAG, "setSelectedIndex $index")
            selectedIndex = index
            // Redrawing every row is how the highlight, row height and playing icon move to the
            // new index.
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // Recycled rows are reused, so every property set below must be set in both branches
            // to clear what a previous position left.
            if (convertView == null) {
                val inflater = LayoutInflater.from(context)
                convertView = inflater.inflate(R.layout.playlist_item, parent, false)
            }

            val res = resources
            val data = items[position]
            val topLine = convertView!!.findViewById(R.id.playlistItemTextTopLine) as TextView
            topLine.text = if (data.mTitle != null) data.mTitle else res.getString(R.string.playlist_unknown_title)
            val bottomLine = convertView.findViewById(R.id.playlistItemTextBottomLine) as TextView

            // The bottom line reads artist, separator, album, with the unknown-artist or
            // unknown-album strings filling in whichever is null.
            bottomLine.text = if (data.mArtist != null) {
                data.mArtist + " " + res.getString(R.string.playlist_artist_album_separator) + " " + if (data.mAlbum != null) data.mAlbum else res.getString(R.string.playlist_unknown_album)
            } else {
                if (data.mAlbum != null) res.getString(R.string.playlist_unknown_artist) + " " +
                        res.getString(R.string.playlist_artist_album_separator) + " " + data.mAlbum else res.getString(R.string.playlist_unknown_artist) + " " + res.getString(R.string.playlist_artist_album_separator) + " " +
                        res.getString(R.string.playlist_unknown_album)
            }

            // A duration that fails to parse leaves total at 0 and shows "00:00".
            var total = 0
            try {
                total = Integer.valueOf(data.mDuration)
            } catch (ignored: NumberFormatException) {

            }

            // Milliseconds to h:mm:ss, e.g. 3725000 gives 3725 s, min 62 % 60 = 2, hour 1, so
            // "1:02:05"; 185000 gives 185 s and, with no hours, "03:05".
            total = total / 1000
            val min = total / 60 % 60
            val hour = total / 60 / 60
            var totalStr: String
            if (hour > 0) {
                totalStr = String.format("%d:%02d:%02d", hour, min, total % 60)
            } else {
                totalStr = String.format("%02d:%02d", min, total % 60)
            }

            val totalTimeView = convertView.findViewById(R.id.playlistItemTotalTime) as TextView
            totalTimeView.text = totalStr

            val playingIndicatorView = convertView.findViewById(R.id.playlistItemPlayingIndicator) as ImageView
            var textColor = res.getColor(R.color.playlist_text)

            // The current row gets the selected background, a taller height and the selected text
            // color; its playing icon shows only while the player is actually playing, so a paused
            // current track stays highlighted without the icon.
            if (selectedIndex == position) {
                if (mPlayer!!.isPlaying) {
                    playingIndicatorView.visibility = View.VISIBLE
                    playingIndicatorView.setImageDrawable(res.getDrawable(R.drawable.playlist_item_playing))
                } else {
                    playingIndicatorView.visibility = View.INVISIBLE
                }


                convertView.setBackgroundColor(res.getColor(R.color.playlist_item_selected))
                convertView.layoutParams.height = res.getDimension(R.dimen.playlistItem_height_selected).toInt()
                topLine.isSelected = true

                textColor = res.getColor(R.color.playlist_text_selected)
                bottomLine.isSelected = true
            } else {
                playingIndicatorView.visibility = View.INVISIBLE

                convertView.setBackgroundColor(Color.TRANSPARENT)
                convertView.layoutParams.height = res.getDimension(R.dimen.playlistItem_height_unselected).toInt()
                topLine.isSelected = false
                bottomLine.isSelected = false
            }


            // All three text views share one color so the whole row switches together between
            // selected and normal.
            topLine.setTextColor(textColor)
            bottomLine.setTextColor(textColor)
            totalTimeView.setTextColor(textColor)

            return convertView
        }

    }
}
