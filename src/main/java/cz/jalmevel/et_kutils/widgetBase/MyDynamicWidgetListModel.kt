package cz.jalmevel.et_kutils.widgetBase

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Seznam widgetů pro [MyDynamicWidgetRecyclerAdapter].
 */
class MyDynamicWidgetListModel : ArrayList<MyDynamicWidget<*>>()
