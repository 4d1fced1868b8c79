/*
 * Hook it up through an ItemTouchHelper. A drag flag of 0 disables dragging, and LEFT or RIGHT
 * enables horizontal swipes. The swiped row stays displaced until the action removes it from the
 * adapter or rebinds it.
 */
package cz.jalmevel.cityguide.fragment

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Odsunutí řádku doleva nebo doprava předá řádek a směr do [action]; přesouvat řádky nelze.
 */
class SwipeToDeleteCallback(private val action: (RecyclerView.ViewHolder, Int) -> Unit) :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * With dragging disabled no move starts, and false would also refuse any move that did.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = action(viewHolder, direction)
}
