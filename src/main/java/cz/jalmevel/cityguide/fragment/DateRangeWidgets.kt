/*
 * Builds the two date fields of a section filter from the view model. Each field shows its
 * LiveData day through FMT_DD_MM_YYYY, or nothing when the day is unset. A tap opens a
 * DatePickerDialog, and the picked day is written back to that LiveData and to the field.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import java.util.Calendar

/**
 * Řádky "Od" a "Do" rozsahu dat sekce (ovládací prvek FROM_TO_FILTER): klepnutí otevře výběr dne,
 * zvolený den jde do [SectionViewModel.filterFrom] / [SectionViewModel.filterTo].
 */
internal fun SectionViewModel.dateRangeWidgets(context: Context) =
        listOf(R.string.date_from to filterFrom, R.string.date_to to filterTo).map { (title, day: MutableLiveData<Calendar>) ->
            W.getEditTextWidget(context.getString(title), day.value?.let { FormatterUtils.FMT_DD_MM_YYYY.format(it.time) } ?: "").apply {
                clickable = true
                setOnClickListener(View.OnClickListener {
                    // The picker starts on the chosen day, or on today when none is set.
                    val cal = day.value ?: Calendar.getInstance()
                    DatePickerDialog(context, { _, year, month, dayOfMonth ->
                        day.value = Calendar.getInstance().apply { clear(); set(year, month, dayOfMonth) }
                        textValue = FormatterUtils.FMT_DD_MM_YYYY.format(day.value!!.time)
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
                })
            }
        }
