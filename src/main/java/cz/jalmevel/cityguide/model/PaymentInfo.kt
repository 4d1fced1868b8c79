package cz.jalmevel.cityguide.model

import java.io.Serializable

/**
 * A payment shown as a QR code (value of a QR_CODE attribute, JSON with these names).
 */
data class PaymentInfo(
    val account: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    val variableSymbol: String? = null,
    val message: String? = null
) : Serializable
