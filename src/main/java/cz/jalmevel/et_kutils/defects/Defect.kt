/*
 * Mutable holder for one defect report: text, optional coordinates, photo path.
 */
package cz.jalmevel.et_kutils.defects

/**
 * Hlášení závady vyplňované ve formuláři.
 */
class Defect {
    var description: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var photoPath: String? = null
}
