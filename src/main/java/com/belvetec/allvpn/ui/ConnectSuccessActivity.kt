/*
 * Shows the connected state: the server passed in the intent, live upload and download speeds, the
 * traffic total and a 300x250 banner ad. A handler message with what = 1 forms a one-second
 * refresh loop. onCreate and onRestart post it, and each run reposts it. onStop and onDestroy
 * remove it, so no refresh runs while the screen is stopped. The buttons open CheckNetActivity, or
 * post a sticky EventBus event for stop or more traffic and then close the screen.
 */
package com.belvetec.allvpn.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.belvetec.allvpn.R
import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.dto.VPNBean
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.FlowUtils
import com.belvetec.allvpn.view.TitleView2
import kotlinx.android.synthetic.main.activity_connect_success.*
import org.greenrobot.eventbus.EventBus

class ConnectSuccessActivity : BaseActivity() {

    /**
     * Set only when the intent carries a "vps" extra. Otherwise the server name and VIP icon keep
     * their layout defaults.
     */
    var vpsBean: VPNBean? = null
    var myHandle = MyHandle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_success)

        ll_title_2.setListener(object : TitleView2.onEventListener {
            override fun onBackListener() {
                finish()
            }
        })

        val serialExtra = intent.getSerializableExtra("vps")
        if (serialExtra != null) {
            // The cast assumes any "vps" extra is a VPNBean; a value of another type throws here.
            vpsBean = serialExtra as VPNBean
            server_name_tv.text = vpsBean!!.Location
            // Only a Vip value of exactly 1 shows the icon, and nothing here hides it again.
            if (vpsBean!!.Vip == 1) {
                vip_icon.visibility = View.VISIBLE
            }
        }

        createAndLoadBannerAd()
        initListener()

        // Queued, not run now, so the mb_s placeholders below are set first. The first tick then
        // replaces them wherever a speed is non-null.
        myHandle.sendEmptyMessage(1)
        traf_up_tv.text = resources.getString(R.string.mb_s)
        traf_down_tv.text = resources.getString(R.string.mb_s)
    }

    fun createAndLoadBannerAd() {
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/1111111111"

        bannerAdLayout.removeAllViews()
        bannerAdLayout.addView(adView)

        adView.adSize = AdSize(300, 250)

        val adRequest = AdRequest.Builder()
                .build()

        adView.loadAd(adRequest)
    }

    fun getAdSize(): AdSize {
        // Use the container width as the ad width, falling back to the screen width before layout.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = bannerAdLayout.width
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels
        }
        val adWidth = (adWidthPixels / density).toInt()

        // Adaptive banner size for that width in the current orientation.
        return AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth)
    }

    private fun initListener() {
        check_btn.setOnClickListener {
            faLogEvent("connected_check", 0)

            val intent = Intent(this, CheckNetActivity::class.java)
            // When the check screen covers this one, onStop pauses the refresh loop until
            // onRestart resumes it.
            startActivity(intent)
        }
        stop_btn.setOnClickListener {
            faLogEvent("connected_stop", 0)

            // Sticky, so the stop request stays available to a subscriber that picks it up after
            // this screen finishes.
            EventBus.getDefault().postSticky(MessageEvent(MessageType.StopConnect).put("hello"))
            finish()
        }
        more_traffic_btn_cs.setOnClickListener {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.MoreTraffic))
            finish()
        }
        arrow_rignt_icon.setOnClickListener { finish() }
    }

    override fun onStop() {
        super.onStop()
        // Removing message 1 ends the refresh loop; onRestart posts it again.
        myHandle.removeMessages(1)
    }

    override fun onRestart() {
        super.onRestart()
        // onStop has already removed message 1, so this starts exactly one loop again.
        myHandle.sendEmptyMessage(1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed again so no pending tick reaches the views of a destroyed activity.
        myHandle.removeMessages(1)
    }

    inner class MyHandle: Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when(msg.what) {
                1 -> {
                    // A null speed leaves the previous text in place, which starts as the mb_s
                    // placeholder.
                    if (FlowUtils.getInstance().speedUp != null) {
                        traf_up_tv.text = "↑" + FlowUtils.getInstance().speedUp
                    }
                    if (FlowUtils.getInstance().speedDown != null) {
                        traf_down_tv.text = "↓" + FlowUtils.getInstance().speedDown
                    }
                    // getFlowFormat2 gives the traffic figure at index 0 and its unit at index 1,
                    // shown in separate views.
                    val trafArray = FlowUtils.getFlowFormat2(TrafficControler.sCurrEffTraffic)
                    traffic_tv.text = trafArray[0]
                    traffic_unit_tv.text = trafArray[1]

                    // Rescheduling from inside the handler keeps the loop alive; only removing
                    // message 1 ends it.
                    sendEmptyMessageDelayed(1, 1000L)
                }

                else -> {}
            }
        }
    }
}
