package cz.jalmevel.cityguide.utils

import android.content.Intent
import android.net.Uri
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.appContext

object PdfUtils {
    /** Opens the attribute's PDF (its url, else its value) in the viewer the system offers. */
    fun showPdf(attr: Attribute) {
        val url = (attr.url ?: attr.value)?.takeIf { it.isNotBlank() } ?: return
        appContext.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(absolutizeUrlIfConfigured(url))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
