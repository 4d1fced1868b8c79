/*
 * Serves a ViewPager2 with one DetailFragment per item, built on demand from the item at the page
 * position, so an empty list shows no pages.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import cz.jalmevel.cityguide.model.ItemFull

/**
 * One detail page per item.
 */
class DetailFragmentAdapter(fragment: Fragment, private val items: List<ItemFull>) : FragmentStateAdapter(fragment) {

    override fun getItemCount() = items.size

    override fun createFragment(position: Int): Fragment = DetailFragment.newInstance(items[position])
}
