package cz.jalmevel.cityguide.model

import android.content.res.Resources

/**
 * Dashboard grid: tile size and spacing in dp; the text offsets in px.
 */
data class Dashboard(
    val tileSize: Int,
    val tileSpacing: Int,
    val columns: Int,
    val dashboardTextHorizonalPadding: Int = (4 * Resources.getSystem().displayMetrics.density).toInt(),
    val dashboardTextTopMargin: Int = (4 * Resources.getSystem().displayMetrics.density).toInt()
)
