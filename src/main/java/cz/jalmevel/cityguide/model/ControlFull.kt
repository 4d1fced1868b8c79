/*
 * A Room result class: a Control row plus the Option rows whose controlId matches its id.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Option

/**
 * A control with its options.
 */
class ControlFull : Control() {
    @Relation(parentColumn = "id", entityColumn = "controlId")
    var options: List<Option> = emptyList()
}
