/*
 * Each character is drawn on its own, evenly from the 62 symbols, by SecureRandom; a length of 0
 * gives an empty string.
 */
package cz.jalmevel.cityguide

import java.security.SecureRandom

/**
 * Random strings of [length] letters and digits.
 */
class RandomString(private val length: Int) {
    private val random = SecureRandom()

    fun nextString(): String = String(CharArray(length) { SYMBOLS[random.nextInt(SYMBOLS.length)] })

    private companion object {
        const val SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
