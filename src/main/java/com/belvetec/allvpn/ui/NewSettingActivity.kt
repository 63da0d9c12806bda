/*
 * Shows a settings screen with a back button, the available traffic, and rows that open the
 * privacy page or the app's store listing. onCreate sets the layout before setTraffic and
 * initListener look up their views, because findViewById needs the inflated layout. The traffic
 * label is filled from TrafficControler.sCurrEffTraffic when the screen is created.
 */
package com.belvetec.allvpn.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.belvetec.allvpn.R
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.FlowUtils

class NewSettingActivity : BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_new)
        findViewById<TextView>(R.id.tv_title).text = "Settings"
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            finish()
        }
        setTraffic()
        initListener()
    }

    fun setTraffic(){
        // The first two entries of the formatted result are joined with a space to make the label.
        val flowArr = FlowUtils.getFlowFormat2(TrafficControler.sCurrEffTraffic)
        findViewById<TextView>(R.id.ava_traffic_tv).text = flowArr[0] + " " + flowArr[1]
    }

    private fun initListener(){
        findViewById<LinearLayout>(R.id.ll_privacy).setOnClickListener {
            val intent = Intent(this@NewSettingActivity, HtmlActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.rate_us).setOnClickListener {
            rateNow()
        }
        findViewById<LinearLayout>(R.id.contact_us).setOnClickListener {

        }
        findViewById<LinearLayout>(R.id.ll_user_terms).setOnClickListener {

        }
    }

    fun rateNow(){
        try {
            var mIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageName")
            )
            mIntent.setPackage("com.android.vending")
            if (mIntent.resolveActivity(packageManager) != null) {
                startActivity(mIntent)
            } else {
                // If no store app handles the intent, the web listing for the same package name is
                // tried instead. If neither resolves, the tap does nothing.
                mIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
                if (mIntent.resolveActivity(packageManager) != null) {
                    startActivity(mIntent)
                }
            }
        } catch (e: ActivityNotFoundException) {
            // Logs the failure instead of crashing if the launch still fails after resolveActivity
            // found a handler.
            Log.e("NewSettingActivity", "GoogleMarket Intent not found")
        }
    }

}
