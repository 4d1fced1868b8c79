/*
 * Builds display subtitles by replacing placeholder tokens in an item's subtitle template with
 * dates, the release date or the publish state. The ItemFull version handles dates, release date
 * and publish state. The Item version handles only the release date.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Item

class TextMaker {
    companion object {
        /**
         * The escaped dollar sign keeps the literal "${...}" text instead of Kotlin string
         * interpolation.
         */
        private const val dates = "\${dates}"
        private const val distance = "\${distance}"
        private const val publishState = "\${publishState}"
        private const val releaseDate = "\${releaseDate}"

        fun subtitle(item: ItemFull?): String {
            val base = item?.subtitle?.trim()
            // Gives an empty string for a null item or a blank subtitle.
            if (base.isNullOrBlank() || item == null) {
                return ""
            }
            var final = base

            if(final.contains(dates)) {
                val datesFinal = item.dates.sortedBy { it.startDate }
                val datesContinuous = DateConverter.compressedContinuous(datesFinal)
                if(DateConverter.isContinuous(datesFinal) && datesContinuous != null) {
                    // continuous dates replace the whole subtitle
                    final = DateConverter.string(datesContinuous.firstOrNull(), datesContinuous.lastOrNull(), DateConverter.DateFormat.longWithTimeContinuous)
                } else {
                    // The range runs from the earliest start to the latest end of the relevant
                    // dates.
                    val d = ItemUtils.getRelevantDates(item.dates)?.sortedBy { it.startDate }
                    val datesText = DateConverter.string(d?.firstOrNull()?.startDate, d?.lastOrNull()?.endDate, DateConverter.DateFormat.shortWithTime)
                    final = final.replace(dates, datesText)
                }
            }

            // If the continuous-date branch replaced the whole subtitle, placeholders from the
            // template are gone by this point and are not filled.
            if(final.contains(releaseDate)) {
                val releaseDate = DateConverter.string(item.releaseDate, null, DateConverter.DateFormat.releaseDate)
                // It is qualified because the local val above shadows the constant.
                final = final.replace(TextMaker.releaseDate, releaseDate)
            }

            if(final.contains(distance)) {

            }

            if(final.contains(publishState)) {
                val publishStateString = EditorItem.getPublishStateString(item.originaEditorItem)
                final = final.replace(publishState, publishStateString)
            }

            return final
        }

        fun subtitle(item: Item?): String {
            val base = item?.subtitle?.trim()
            if (base.isNullOrBlank()) {
                return ""
            }
            var final = base

            if(final.contains(releaseDate)) {
                val releaseDate = DateConverter.string(item?.releaseDate, null, DateConverter.DateFormat.releaseDate)
                // this.releaseDate names the constant, not the local string. Any other placeholder
                // is left as literal text.
                final = final.replace(this.releaseDate, releaseDate)
            } else if(final.contains(distance)) {

            }

            return final
        }
    }
}
