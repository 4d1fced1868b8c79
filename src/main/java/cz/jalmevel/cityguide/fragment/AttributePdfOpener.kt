/*
 * Wraps an attribute in a no-argument function, so it can be stored or passed as a click action,
 * and PdfUtils.showPdf runs later.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.PdfUtils

class AttributePdfOpener(
    private val attr: Attribute
) : () -> Unit {
    /**
     * The PDF opens only when this runs, not when constructed.
     */
    override fun invoke() {
        PdfUtils.showPdf(attr)
    }
}
