/*
 * Builds the filter-tree LiveData from a list of sections and serves as the switchMap function
 * over SectionViewModel.sections. An empty list yields an absent LiveData instead of a tree.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.ItemFilterTreeX
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.network.util.AbsentLiveData

internal object FilterTreeMapper: Function<List<SectionFull>, LiveData<ItemFilterTreeX>> {
    override fun apply(secList: List<SectionFull>): LiveData<ItemFilterTreeX> =
            if (secList.isEmpty()) AbsentLiveData.create()
            else ItemFilterTreeX.asLiveData(secList)

}
