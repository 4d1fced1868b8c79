package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute

/** The item's attributes of the given types, in their stored order. */
fun extractAttrs(item: ItemFull, vararg types: AttributeType): List<Attribute> =
    types.map { it.value }.let { wanted -> item.attributes.filter { it.type in wanted } }

@JvmName("extractAttrsOf")
fun ItemFull.extractAttrs(vararg types: AttributeType): List<Attribute> = extractAttrs(this, *types)

/** Runs [block] with the first control of [type], if there is one. */
fun List<ControlFull>.withFirst(type: ControlType, block: (ControlFull) -> Unit) {
    firstOrNull { it.type == type.value }?.let(block)
}

/** Runs [block] if there is a control of [type]. */
fun List<ControlFull>.ifFirst(type: ControlType, block: () -> Unit) {
    if (any { it.type == type.value }) block()
}
