/*
 * Handles a click on a detail's rating control. A user who is not signed in gets a dialog that can
 * lead to the profile screen. A signed-in user is taken to the rating dialog for the attribute's
 * value. That dialog gets an IRefreshDelegate, so both rating widgets reload only when it reports
 * back, not at the click.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.view.View

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.RatingWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

import kotlin.jvm.internal.Ref

/**
 * Holds the two widgets to reload and the attribute whose value is handed to the rating dialog;
 * the fragment supplies the context, the strings and the navigator.
 */
internal class DetailRatingClickListener(private val ratingWidget: RatingWidget, private val ratinCommetaryWidget: RatingCommentaryWidget, private val attribute: Attribute, private val model: MyDynamicWidgetListModel, private val fragment: DetailFragment, private val item: ItemFull, private val mainImage: Ref.ObjectRef<*>, private val poiItems: List<*>) : View.OnClickListener {
	override fun onClick(view: View) {
		// Rating requires a signed-in user; otherwise a yes/no dialog is offered instead of the
		// rating screen.
		if (!FirebaseAuthUtils.isAuthorized) {
			// fragment.context is null once detached, and then no dialog is shown.
			fragment.context?.run {
				// Only the positive answer navigates, and only if the navigator is non-null.
				showYesNoDialog(fragment.getString(R.string.no_authorized_title), appContext.getString(R.string.no_authorized_text_rating), { _: DialogInterface, _: Int ->
					fragment.navigator?.navigateToProfileNotVerified()
				})
			}
		} else {
			// A null attribute value skips navigation without feedback.
			attribute.value?.also {
				// After the rating dialog calls refresh, both widgets reload so the rating and the
				// commentary stay in step.
				this.fragment.navigator?.navigateToRatingDialogFragment(it, object : IRefreshDelegate {
					// Runs when the rating dialog calls back, possibly long after the click;
					// ratingWidget reloads before the commentary widget.
					override fun refresh() {
						ratingWidget.reload()
						ratinCommetaryWidget.reaload()
					}

				})
			}
		}
	}
}
