/*
 * Formats a price as a plain number with at most two decimals, rounding down.
 */
package com.melnodex.tuanzhang.base_widget.price

import java.math.RoundingMode
import java.text.DecimalFormat

object PriceFormatter {

    private val oneDecimalFormat = DecimalFormat("0.#").apply {
        roundingMode = RoundingMode.FLOOR
    }

    private val twoDecimalFormat = DecimalFormat("0.##").apply {
        roundingMode = RoundingMode.FLOOR
    }

    private val currencySymbol = "\u00a5"

    fun format(amount: Double):String{
        // Zero and negatives become 0; 3.999 prints as 3.99 and 2.50 as 2.5.
        val amount = if (amount > 0) amount else 0
        return twoDecimalFormat.format(amount)
    }

}
