package com.alvavex.designd.playlist.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.views.PlaylistView
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer

/**
 * The audio playlist of the open issue, as a dialog.
 */
class PlaylistDialog : DialogFragment() {

    var player: PlaylistPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.playlist_fragment, container, false)
        player?.let { view.findViewById<PlaylistView>(R.id.playlistView).setPlayer(it) }
        return view
    }

    companion object {
        fun newInstance(): PlaylistDialog = PlaylistDialog()
    }
}
