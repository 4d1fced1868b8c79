/*
 * Rebuilds a filtered, sorted list of sections whenever the source sections or any supplied filter
 * input changes. getFiltered attaches every non-null input to the result mediator, and each one
 * triggers combineAll. combineAll copies the sections, narrows their items through header,
 * preference, tree, text and date filters, and ends with a sort. Choosing the distance sort also
 * subscribes once to the shared location LiveData, so the current result can be re-sorted by
 * distance. Callers observe the LiveData returned by getFiltered, which should be called once to
 * wire the sources.
 */
package cz.jalmevel.cityguide

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.LiveDataRepository
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.viewModel.sectionignoreHiddenAndPassed
import cz.jalmevel.et_kutils.normalize

import java.util.Calendar
import java.util.Date

import org.joda.time.LocalDateTime

class ListItemMediatorLiveData(private val orig:LiveData<List<SectionFull>>,
                               private val filters:LiveData<FilterPrefs>?,
                               val searchText:LiveData<String>?,
                               private val dateFrom:LiveData<Calendar>?,
                               private val dateTo:LiveData<Calendar>?,
                               private val limitedHeaderSectionGuids: LiveData<List<Long>>?,
                               private val sortType:LiveData<Int>,
                               private val filterTree: LiveData<ItemFilterTreeX>? = null
): MediatorLiveData<List<SectionFull>>() {

  /**
   * Every source is attached here, and both combineAll and the location callback write to it. It
   * holds the last filtered and sorted list, or null while a required input has no value.
   */
  val result = MediatorLiveData<List<SectionFull>>()

  fun getFiltered(): LiveData<List<SectionFull>>{


    // Adding the same source again with a new lambda makes addSource throw
    // IllegalArgumentException, so this wiring must run only once.
    result.addSource(orig){combineAll()}
    filters?.let { result.addSource(it) { combineAll() } }
    filterTree?.let { result.addSource(it) { combineAll() } }
    searchText?.let { result.addSource(it) { combineAll() } }
    dateFrom?.let { result.addSource(it) { combineAll() } }
    limitedHeaderSectionGuids?.let { result.addSource(it) { combineAll() } }
    dateTo?.let { result.addSource(it) { combineAll() } }

    // A sort change filters orig again before sorting, so items an earlier sort left out come back.
    result.addSource(sortType){
      // Runs before combineAll so that the location source is attached or detached for the new
      // sort mode first. combineAll then sorts without a position, using the distances already
      // stored on the items.
      handleObserveLocation(it)
      combineAll()
    }

    return result
  }

  private fun combineAll(){
    // Only orig and a supplied filterTree or searchText block output. A null value from filters,
    // the dates or the guid list just skips that step.
    if(orig.value == null || (filterTree!= null && filterTree?.value==null)|| (searchText!=null && searchText?.value==null) ){
      result.value = null
      return
    }


    // Sections and their item lists are copied because procesSectionPojo reassigns sec.items,
    // which would otherwise overwrite the source sections. The ItemFull objects are still shared,
    // so distances written later reach the source items.
    val orig = ArrayList<SectionFull>()
    this.orig.value?.forEach {sec ->

      val newSec = SectionFull()
      newSec.updateFrom(sec)
      newSec.guid = sec.guid
      newSec.controls = sec.controls
      val items = ArrayList(sec.items)
      newSec.items = items

      orig.add(newSec)
    }

    var afterHeaderFilter = orig.sectionignoreHiddenAndPassed()

    limitedHeaderSectionGuids?.value?.let {list->
      if(list.isNotEmpty()){
        // A non-empty list keeps only HEADER sections whose guid is listed, and every other
        // section type drops out. An empty list means no restriction.
        afterHeaderFilter = afterHeaderFilter.filter { it.type==SectionType.HEADER.value && list.contains(it.guid)}
      }
    }

    filters?.let {filters->
      filters.value?.let { prefs->
        if(!prefs.selected.isNullOrEmpty()){
          afterHeaderFilter = procesSectionPojo(afterHeaderFilter) { items ->
            items.filter {
              filters.value!!.shouldShow(it)
            }
          }
        }
      }
    }

    filterTree?.let { fTree->
      fTree.value?.takeIf { !it.noFiltered() }?.let {
        // Skipped entirely when the tree reports nothing filtered, so every item passes.
        afterHeaderFilter = procesSectionPojo(afterHeaderFilter) {
          it.filter {
            fTree.value!!.shouldShow(it)
          }
        }
      }
    }

    searchText?.value?.takeIf { it.isNotBlank() }?.let { searchText->
      val lowerCase = searchText.toLowerCase(FilterPrefs.locale).normalize()?: ""
      afterHeaderFilter = procesSectionPojo(afterHeaderFilter){items->
        items.filter {
          // Without searchText the text searched is the title, a literal "$" and the subtitle,
          // e.g. "Castle$Tour". A null field appears as "null".
          val s = it.searchText?: "${it.title}$${it.subtitle}"
           s.toLowerCase(FilterPrefs.locale).normalize().contains(lowerCase)
        }
      }
    }
    dateFrom?.value?.let { min->
        val minDate =  LocalDateTime.fromCalendarFields(min).millisOfDay().withMinimumValue().toDate().time
        afterHeaderFilter = procesSectionPojo(afterHeaderFilter){items->
          items.filter {
            // Items without any dates, and dates without an endDate, count as unlimited, as in the
            // dateTo and final filters.
            val haveUnlimitedDates = it.dates.isEmpty()
            val haveOtherDate = it.dates.any { it.endDate?.let {it.time>=minDate}?:true }
            return@filter haveUnlimitedDates || haveOtherDate
          }
        }
    }
    dateTo?.value?.let { max->
        val maxDate =  LocalDateTime.fromCalendarFields(max).millisOfDay().withMaximumValue().toDate().time
        afterHeaderFilter = procesSectionPojo(afterHeaderFilter){items->
          items.filter {
            val haveUnlimitedDates = it.dates.isEmpty()
            val haveOtherDate = it.dates.any { it.startDate?.let {it.time<=maxDate}==true }
            return@filter haveUnlimitedDates || haveOtherDate
          }
        }

    }
    // This filter always runs. It drops items whose every date ended at or before the current
    // time, which is read once per rebuild.
    val currDate = Date().time
    afterHeaderFilter = procesSectionPojo(afterHeaderFilter){items ->
          items.filter {
            val haveUnlimitedDates = it.dates.isEmpty()
            val haveOtherDate = it.dates.any { it.endDate?.let {currDate<it.time}?:true }
            return@filter haveUnlimitedDates || haveOtherDate
          }
        }

    // A null sortType falls through to the title sort.
    result.value = performSort(sortType.value, afterHeaderFilter)
  }

  /**
   * Reassigns items on the given sections in place. Non-header sections stay even when emptied. A
   * header is dropped only when its items are empty and no section in origList names it in
   * sectionSection.
   */
  private fun procesSectionPojo(    origList: List<SectionFull>,
                                    predicateItems: (List<ItemFull>)->List<ItemFull>  ): List<SectionFull> {
    val sections: ArrayList<SectionFull> = ArrayList()
    origList.forEach { sec ->

      val filteredItems = predicateItems.invoke(sec.items)
      if (sec.type == SectionType.HEADER.value) {
        if (filteredItems.isEmpty()) {
          // an empty header is kept only when other sections are nested under it
          val anySectionSection =
            origList.any { it.sectionSection == sec.guid }
            if(anySectionSection){
            sec.items = filteredItems
            sections.add(sec)
          }
        } else {
          sec.items = filteredItems
          sections.add(sec)
        }
      } else {
        sec.items = filteredItems
        sections.add(sec)
      }
    }

    return sections

  }



  private fun handleObserveLocation(sortType:Int){
    if(sortType== OptionType.DISTANCE_SORT.value){
      try {

        // The first location emission re-sorts the current result with it.second as the position
        // and then detaches, so each distance selection uses one location update. Selecting
        // distance again while still attached makes addSource throw, and that exception is caught
        // below.
        result.addSource(LiveDataRepository.locationLiveData) {
          val origValue = result.value
          result.value= performSort(sortType, origValue, it.second)
          result.removeSource(LiveDataRepository.locationLiveData)
         }
      } catch (ex: IllegalArgumentException) {

      }


    }
    else{
      result.removeSource(LiveDataRepository.locationLiveData)
    }
  }

  private fun calculateDistances(items: List<ItemFull>, loc: Location ) {
    items.forEach {
      val distance = if (it.latitude == null || it.longitude == null) {
        // Items without coordinates get Float.MAX_VALUE, so they sort after every located item.
        Float.MAX_VALUE
      } else {

        val itemLoc = Location("Preparator").apply {
          latitude = it.latitude!!.toDouble()
          longitude = it.longitude!!.toDouble()
        }
       loc.distanceTo(itemLoc)
      }
      it.distance = distance
    }

  }

  /**
   * By default list is the current result, which lets the location callback re-sort without
   * rebuilding.
   */
  private fun performSort(sortType:Int?, list:List<SectionFull>? = result.value, position:Location? = null): List<SectionFull>? {
    return list?.let {
      procesSectionPojo(list){
        when(sortType){
          OptionType.DATE_SORT.value->{
            val itemsWithDate = it.filter { it.dates.isNotEmpty() }
            val itemsNoDate = it.filter { it.dates.isEmpty() }
            // Dated items are ordered by DatesComparator, and undated items follow in their
            // existing order.
            itemsWithDate.sortedWith(DatesComparator)+itemsNoDate

          }
          OptionType.DATE_SORT_STRAKONICE.value->{
            val itemsWithDate = it.filter { it.dates.isNotEmpty() }
            val withDates = itemsWithDate.sortedWith(DatesComparator)

            // soonest upcoming start date of every item
            val map = mutableMapOf<Long, Date>()
            // Maps each item's guid to its earliest start date after now. Items with no upcoming
            // start stay out of the map.
            it.forEach { item ->
              for (date in item.dates.sortedBy { it.startDate }) {
                val startDate = date.startDate
                if (startDate != null && startDate.after(Date())) {
                  map[item.guid] = date.startDate!!
                  break
                }
              }
            }

            // The ten soonest upcoming items go first in DatesComparator order, followed by the
            // remaining dated items. Undated items are dropped in this mode.
            val favIds = map.toList().sortedBy { it.second }.take(10).map {it.first}

            val orig = withDates.filter { favIds.contains(it.guid) }
            val others = withDates - orig
            orig+others
          }
          OptionType.DISTANCE_SORT.value->{
            if(position!=null){
              calculateDistances(it, position)
            }

            it.sortedBy { it.distance }

          }

          OptionType.RELEASE_DATE_SORT.value->{
            val itemsWithReleaseDate = it.filter { it.releaseDate!=null }
            // Items without a releaseDate are dropped, and the rest are listed newest first.
            itemsWithReleaseDate.sortedByDescending { it.releaseDate }
          }
          else->{
             // The guid breaks ties between equal titles and subtitles, so the order is the same
             // on every rebuild.
             it.sortedWith(compareBy<ItemFull>({ it.title }, { it.subtitle }, { it.guid }))
          }
        }
      }

    }

  }
}
