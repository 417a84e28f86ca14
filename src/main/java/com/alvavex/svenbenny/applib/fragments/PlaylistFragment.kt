/*
 * Shows a playlist screen whose view gets its player from this fragment. setPlayer can be called
 * before or after the view exists: before, the player is stored and handed to the PlaylistView in
 * onCreateView; after, it is passed on at once. While the view lives, the home-as-up arrow is
 * hidden. onDestroyView shows the arrow again and posts a ToggleMenuItemVisibilityEvent.
 */
package com.alvavex.svenbenny.applib.fragments

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.views.PlaylistView
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import de.greenrobot.event.EventBus

class PlaylistFragment : BaseFragment() {

    private var mPlaylistView: PlaylistView? = null
    private var mPlayer: PlaylistPlayer? = null

    /*
    It is merely used to set the player which is than handed over to the playlist view which shows the player controls.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.playlistActionBarTitle)
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        val rootView = inflater.inflate(R.layout.playlist_fragment, container, false) as ViewGroup
        //setup the playlist ui
        mPlaylistView = rootView.findViewById(R.id.playlistView) as PlaylistView
        // Throws if setPlayer was not called before the view is created, because mPlayer is forced
        // non-null here.
        mPlaylistView!!.setPlayer(mPlayer!!)
        return rootView
    }

    override fun onDestroyView() {
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(0))
        super.onDestroyView()
    }

    fun setPlayer(player: PlaylistPlayer) {
        mPlayer = player
        // Skipped until onCreateView has found the view; onCreateView then hands over the stored
        // player itself.
        if (mPlaylistView != null) {
            mPlaylistView!!.setPlayer(mPlayer!!)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showPullToRefresh(false)
    }

    override fun showPullToRefresh(enabled: Boolean) {
        (activity as? AlvaVexActivity)?.enablePullTORefresh(false)
    }

    companion object {
        private val LOG_TAG = PlaylistFragment::class.java.simpleName

        fun newInstance(): PlaylistFragment {
            val fragment = PlaylistFragment()
            // Retaining the instance keeps mPlayer across configuration changes, so the recreated
            // view can be given the same player.
            fragment.retainInstance = true
            return fragment
        }
    }


}
