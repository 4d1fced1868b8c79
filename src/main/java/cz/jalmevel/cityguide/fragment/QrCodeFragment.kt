/*
 * Shows a payment as a QR code with a text summary below it. newInstance packs the PaymentInfo and
 * an optional toolbar title into the arguments. onViewCreated sets up the toolbar and, when an
 * account is present, formats the amount once and uses it both in the SPD string that spd builds
 * and qrBitmap draws, and in the readable lines. Without a payment or an account, only the
 * unavailable text is shown and no image is set.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.PaymentInfo
import cz.jalmevel.et_kutils.getDp
import java.util.Locale

/**
 * A payment as a QR code in the Czech "QR platba" (SPD) form, with its details below.
 */
class QrCodeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_qr_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.run {
            showToolbar(title = arguments?.getString(TITLE) ?: "QR platba", showBack = true)
            handleBottomNavigation(false)
        }
        val text = view.findViewById<TextView>(R.id.qrText)
        val payment = arguments?.getSerializable(PAYMENT) as? PaymentInfo
        if (payment?.account == null) {
            text.setText(R.string.unavailable_content)
            return
        }
        // Locale.US fixes a dot as the decimal separator with two places, so 1234.5 becomes
        // 1234.50 whatever the device locale; a null amount leaves out both the AM field and the
        // amount line.
        val amount = payment.amount?.let { String.format(Locale.US, "%.2f", it) }
        // getDp(240) in pixels is both the width and height of the square code, and the same value
        // is passed to the encoder so matrix and bitmap match cell for cell.
        view.findViewById<ImageView>(R.id.qrImage).setImageBitmap(qrBitmap(spd(payment, amount), getDp(240)))
        // Missing optional fields drop their whole line, and the currency falls back to CZK just
        // as in the SPD text.
        text.text = listOfNotNull(
            "Účet: ${payment.account}",
            amount?.let { "Částka: $it ${payment.currency ?: "CZK"}" },
            payment.variableSymbol?.let { "VS: $it" },
            payment.message?.let { "Zpráva: $it" }
        ).joinToString("\n")
    }

    companion object {
        private const val PAYMENT = "PAYMENT"
        private const val TITLE = "TITLE"

        fun newInstance(payment: PaymentInfo?, title: String?) = QrCodeFragment().apply {
            arguments = Bundle().apply {
                putSerializable(PAYMENT, payment)
                putString(TITLE, title)
            }
        }

        /** The SPD text: `SPD*1.0*ACC:..*AM:..*CC:..*X-VS:..*MSG:..`, '*' is left out of values. */
        private fun spd(p: PaymentInfo, amount: String?) = listOfNotNull(
            "SPD", "1.0", "ACC:${p.account}", amount?.let { "AM:$it" }, "CC:${p.currency ?: "CZK"}",
            p.variableSymbol?.let { "X-VS:$it" }, p.message?.let { "MSG:$it" }
        ).joinToString("*") { it.replace("*", "") }

        private fun qrBitmap(text: String, size: Int): Bitmap {
            // UTF-8 is passed as the character set so that diacritics in the message are encoded
            // as such; the matrix comes back at the requested size, quiet zone included.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
            return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).apply {
                // Each matrix cell becomes one pixel, black for a set module and white otherwise;
                // RGB_565 holds both colours at half the memory of ARGB_8888.
                for (x in 0 until size) for (y in 0 until size) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
    }
}
