package cz.jalmevel.et_kutils.widgetBase

/**
 * Kontext adaptéru; view typ určuje sám widget ([cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.viewLayoutId]).
 */
class MyMapperContext
