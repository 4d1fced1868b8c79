/*
 * Plays a video from a URL passed in the fragment's arguments. newInstance stores the URL in a
 * Bundle and onCreateView inflates the layout. onViewCreated then sets up the host's toolbar and
 * starts playback in the layout's VideoView with standard playback controls.
 */
package cz.jalmevel.cityguide.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R

/**
 * Přehrává video z adresy v argumentu [URL].
 */
class VideoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_video, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.run {
            showToolbar(title = getString(R.string.video), showBack = true)
            handleBottomNavigation(false)
        }
        // A null URL, from newInstance(null) or missing arguments, returns here, leaving the
        // toolbar set up but the player idle.
        val url = arguments?.getString(URL) ?: return
        view.findViewById<VideoView>(R.id.videoView).apply {
            setMediaController(MediaController(requireContext()).also { it.setAnchorView(this) })
            setVideoURI(Uri.parse(url))
            start()
        }
    }

    companion object {
        private const val URL = "URL"

        fun newInstance(url: String?) = VideoFragment().apply { arguments = Bundle().apply { putString(URL, url) } }
    }
}
