/*
 * Typed accessors for the views of the timeline layout, as extension properties on any view. Each
 * access calls findViewById from the receiver and searches its subtree anew, with no caching. The
 * receiver must therefore be the layout root or an ancestor of the wanted view.
 */
package kotlinx.android.synthetic.main.fragment_timeline.view

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import cz.jalmevel.et_kutils.R

// Views of layout fragment_timeline, looked up by id from its root.

val View.topFilterFrameLayout: FrameLayout get() = findViewById(R.id.topFilterFrameLayout)
/**
 * Code that reads a view often should keep it in a local variable, since each read repeats the
 * search.
 */
val View.timeline: LinearLayout get() = findViewById(R.id.timeline)
val View.verticalLegendLinearLayout: LinearLayout get() = findViewById(R.id.verticalLegendLinearLayout)
val View.legend: LinearLayout get() = findViewById(R.id.legend)
val View.timelineConstraintLayout: ConstraintLayout get() = findViewById(R.id.timelineConstraintLayout)
val View.verticalTimelaneScrollView: ScrollView get() = findViewById(R.id.verticalTimelaneScrollView)
val View.verticalLegendScrollview: ScrollView get() = findViewById(R.id.verticalLegendScrollview)
val View.backgroundFrameLayout: FrameLayout get() = findViewById(R.id.backgroundFrameLayout)
