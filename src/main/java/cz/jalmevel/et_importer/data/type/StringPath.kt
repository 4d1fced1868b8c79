package cz.jalmevel.et_importer.data.type

import java.io.Serializable

/**
 * Path of a file the importer stored on the device (see [cz.jalmevel.et_importer.util.PreparatorUtils]).
 */
data class StringPath(val value: String) : Serializable
