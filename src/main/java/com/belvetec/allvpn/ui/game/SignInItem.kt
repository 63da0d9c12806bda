/*
 * A TextView subclass inflated from layouts, which is why it has the two-argument constructor;
 * setSignIn is its only added behaviour.
 */
package com.belvetec.allvpn.ui.game

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** One day of the sign-in strip: its label and coins; a signed day shows selected. */
class SignInItem(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    /**
     * For example, coin 10 with the label "Day 1" shows "Day 1" on the first line and "+10" below
     * it.
     */
    fun setSignIn(coin: Int, label: String, signed: Boolean) {
        text = "$label\n+$coin"
        isSelected = signed
    }
}
