/*
 * Shows a list of photos in a ViewPager2, one full-screen page each. newInstance packs the photos,
 * the id to open at and the close-button flag into the arguments bundle. onViewCreated reads them
 * back, builds the adapter and jumps to the chosen photo. Each page loads its picture through
 * loadImage.
 */
package cz.jalmevel.et_gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.loadImage
import cz.jalmevel.et_kutils.visible
import java.io.Serializable

/**
 * Galerie: fotky přes celou obrazovku, listování tažením do stran.
 */
class PhotoPagerFragment : Fragment() {

    /**
     * Fotka z lokální cesty [path], jinak z [url].
     */
    class Photo : Serializable {
        /**
         * Photo is Serializable so the whole list can travel in the arguments bundle. id is what
         * selectedPhotoId is matched against.
         */
        var id: Long? = null
        var path: String? = null
        var url: String? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_photo_pager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        @Suppress("UNCHECKED_CAST")
        val photos = args.getSerializable(ARG_PHOTOS) as ArrayList<Photo>
        val pager = view.findViewById<ViewPager2>(R.id.photoViewPager)
        pager.adapter = PhotoAdapter(photos)
        if (savedInstanceState == null) {
            // This runs only on a fresh start, so a pager position restored after recreation is
            // kept. indexOfFirst gives -1 when no photo has the selected id, and coerceAtLeast
            // turns that into the first page. false jumps there without a scroll animation.
            pager.setCurrentItem(photos.indexOfFirst { it.id == args.getLong(ARG_SELECTED) }.coerceAtLeast(0), false)
        }
        view.findViewById<ImageButton>(R.id.photoCloseButton).apply {
            visible(args.getBoolean(ARG_CLOSE_BUTTON))
            // Pops the top entry of the parent manager's back stack. This closes the gallery only
            // when it was added with its own back stack entry.
            setOnClickListener { parentFragmentManager.popBackStack() }
        }
    }

    private class PhotoAdapter(private val photos: List<Photo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = photos.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
                // ViewPager2 requires its pages to fill the pager, hence MATCH_PARENT in both
                // directions.
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }) {}

        /**
         * A local path is preferred over url. The tag check in loadImage keeps a recycled page
         * from showing a late result for the previous photo.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as ImageView).loadImage(photos[position].let { it.path ?: it.url })
        }
    }

    companion object {
        private const val ARG_PHOTOS = "photos"
        private const val ARG_SELECTED = "selectedPhotoId"
        private const val ARG_CLOSE_BUTTON = "closeButton"

        /**
         * Galerie [photos] otevřená na fotce [selectedPhotoId]; [closeButton] ukáže tlačítko zavřít.
         */
        fun newInstance(photos: ArrayList<Photo>, selectedPhotoId: Long, closeButton: Boolean): Fragment =
            PhotoPagerFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PHOTOS, photos)
                    putLong(ARG_SELECTED, selectedPhotoId)
                    putBoolean(ARG_CLOSE_BUTTON, closeButton)
                }
            }
    }
}
