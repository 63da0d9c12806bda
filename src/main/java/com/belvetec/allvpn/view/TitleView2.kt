/*
 * A header with a back button and a settable title, which forwards back clicks to a listener set
 * by the hosting screen. Until setListener is called, back clicks do nothing, because the safe
 * call skips a null listener.
 */
package com.belvetec.allvpn.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.analytics.FirebaseAnalytics
import com.belvetec.allvpn.R

class TitleView2: ConstraintLayout {
    constructor(context: Context?): super(context!!)

    constructor(context: Context?, attrs: AttributeSet?): super(context!!, attrs)

    var mListener: onEventListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        initListener()
    }

    private fun initListener() {

        findViewById<ImageView>(R.id.back_btn).setOnClickListener {
            mListener?.onBackListener()
        }

    }

    fun setListener(listener: onEventListener) {
        mListener = listener
    }

    /**
     * Looks up title_tv on each call, so it only works after the view has finished inflating.
     */
    fun setTitle(title: String) {
        findViewById<TextView>(R.id.title_tv).text = title
    }

    /**
     * Sends an Analytics event whose bundle holds value under the key "value", defaulting to 0.
     */
    fun faLogEvent(key: String, value: Int = 0) {
        val b = Bundle()
        b.putInt("value", value)
        FirebaseAnalytics.getInstance(context).logEvent(key, b)
    }

    /**
     * Implemented by the host; onBackListener runs once for each back button click.
     */
    interface onEventListener {
        fun onBackListener()
    }
}
