/*
 * Pages through the items of one section, one detail page per item, starting at the item chosen
 * when the fragment is created. newInstance turns the item guid into a position. onViewCreated
 * builds the ViewPager2 over section.items with a DetailFragmentAdapter and wires the optional
 * previous and next image buttons. It then applies the starting position through moveTo, but only
 * on a fresh view.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager2.widget.ViewPager2

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionFull

class SectionViewPagerFragment : BaseFragment() {
    /**
     * All three are set in onViewCreated; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var detailFragmentAdapter: DetailFragmentAdapter
    private lateinit var viewPager: ViewPager2
    private lateinit var section: SectionFull

    companion object {
        fun newInstance(section: SectionFull, itemGuid: Long): SectionViewPagerFragment {
            val frag = SectionViewPagerFragment()
            // indexOfFirst yields -1 when no item has this guid; moveTo then ignores the position
            // and the pager stays on its first page.
            val startPos = section.items.indexOfFirst {
                it.guid == itemGuid
            }
            frag.arguments = Bundle().apply {
                putSerializable("BUNDLE_KEY_SECTION", section)
                putSerializable("BUNDLE_KEY_SECTION_SELECTED_ITEM_POS", startPos)
            }
            return frag
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_section_viewpager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast has no fallback, so the fragment must be created through newInstance with the
        // section argument present.
        section = arguments?.getSerializable("BUNDLE_KEY_SECTION") as SectionFull
        detailFragmentAdapter = DetailFragmentAdapter(this, section.items)
        viewPager = view.findViewById(R.id.pager)
        viewPager.adapter = detailFragmentAdapter
        // Both arrow views are looked up as nullable, so a layout without them gets no click
        // handlers and no crash.
        view.findViewById<ImageView?>(R.id.imgPrev)?.setOnClickListener {
            moveToPrev(viewPager)
        }
        view.findViewById<ImageView?>(R.id.imgNext)?.setOnClickListener {
            moveToNext(viewPager)
        }
        // Stored as a Serializable Int in newInstance, so it is read back through a cast. A view
        // recreated from saved state (e.g. after a rotation) keeps the page the pager restores.
        val initialPos = arguments?.getSerializable(
            "BUNDLE_KEY_SECTION_SELECTED_ITEM_POS"
        ) as Int
        if (savedInstanceState == null) moveTo(viewPager, initialPos, smooth = false)
    }

    /**
     * A position is applied only if it differs from the current page and lies in 1 until
     * itemCount: with 10 items, 4 is applied, while 0, -1 and 10 are ignored. The change is posted
     * to the pager so it runs after the current call returns, and the checks read the viewPager
     * field rather than the pager argument.
     */
    private fun moveTo(pager: ViewPager2, pos: Int, smooth: Boolean = true) {
        if (pos != viewPager.currentItem && pos > 0) {
            if (pos < detailFragmentAdapter.itemCount) {
                viewPager.post { viewPager.setCurrentItem(pos, smooth) }
            }
        }
    }

    private fun moveToNext(pager: ViewPager2) {
        // Assigning currentItem moves the page itself with a smooth scroll; ViewPager2 clamps the
        // value to the adapter range, so next on the last page, or prev on the first, stays put.
        pager.currentItem = pager.currentItem + 1
        moveTo(pager, pager.currentItem)
    }

    private fun moveToPrev(pager: ViewPager2) {
        pager.currentItem = pager.currentItem - 1
        moveTo(pager, pager.currentItem)
    }
}
