/*
 * A header bar layout that, after XML inflation, wires three image buttons to open the settings,
 * network check and game screens. Each click logs a Firebase Analytics event before starting its
 * activity. Listeners are attached in onFinishInflate because the child buttons can only be found
 * once inflation has added them.
 */
package com.belvetec.allvpn.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.analytics.FirebaseAnalytics
import com.belvetec.allvpn.R
import com.belvetec.allvpn.ui.CheckNetActivity
import com.belvetec.allvpn.ui.NewSettingActivity
import com.belvetec.allvpn.ui.PlayGameActivity

class TitleView: ConstraintLayout {
    /**
     * Both constructors force-unwrap the context, so passing null throws a NullPointerException
     * before the layout is built.
     */
    constructor(context: Context?): super(context!!)

    constructor(context: Context?, attrs: AttributeSet?): super(context!!, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        initListener()
    }

    private fun initListener() {

        findViewById<ImageView>(R.id.setting_btn).setOnClickListener {
            faLogEvent("setting_btn_click", 0)
            context.startActivity(Intent(context, NewSettingActivity::class.java))
        }

        findViewById<ImageView>(R.id.check_net_btn).setOnClickListener {
            faLogEvent("home_check", 0)
            context.startActivity(Intent(context, CheckNetActivity::class.java))
        }

        findViewById<ImageView>(R.id.game_in_btn).setOnClickListener {
            faLogEvent("playgames_btn", 0)
            context.startActivity(Intent(context, PlayGameActivity::class.java))
        }

    }

    /**
     * Logs an event named by key, with a bundle holding one int under "value"; every call in this
     * class passes 0.
     */
    fun faLogEvent(key: String, value: Int = 0) {
        val b = Bundle()
        b.putInt("value", value)
        FirebaseAnalytics.getInstance(context).logEvent(key, b)
    }

}
