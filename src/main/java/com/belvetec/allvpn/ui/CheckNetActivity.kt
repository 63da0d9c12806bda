/*
 * Runs a timed network check. Pressing the check button hides it, starts an endlessly rotating
 * radar image and schedules two handler messages. After three seconds, message 1 reveals the
 * result rows: rows 1 and 3 follow TrafficControler.sFabChecked and row 2 follows
 * DeviceIdUtils.checkNet. After four seconds, message 2 stops the radar. A banner ad loads on
 * creation, and the more-traffic button hands off through a sticky EventBus event before closing
 * the screen.
 */
package com.belvetec.allvpn.ui

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.belvetec.allvpn.R
import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.DeviceIdUtils
import com.belvetec.allvpn.util.FlowUtils
import com.belvetec.allvpn.view.TitleView2
import kotlinx.android.synthetic.main.activity_check_net.*
import org.greenrobot.eventbus.EventBus

class CheckNetActivity : BaseActivity() {

    /**
     * Created on the main thread during construction, so its messages run on the UI thread and can
     * touch views directly.
     */
    var myHandle = MyHandle()
    var rotateAnimation: RotateAnimation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_net)

        ll_title_2.setTitle("Check")
        ll_title_2.setListener(object : TitleView2.onEventListener {
            override fun onBackListener() {
                finish()
            }
        })

        check_btn.setOnClickListener {
            faLogEvent("net_check_btn", 0)

            // The button stays hidden for the rest of this screen's life, so one check runs per
            // visit.
            check_btn.visibility = View.GONE
            tip_tv.text = "Checking…"
            startRadarAnim()
            // The delays fix the order: results appear one second before the radar stops.
            myHandle.sendEmptyMessageDelayed(1, 3000L)
            myHandle.sendEmptyMessageDelayed(2, 4000L)
        }

        more_traffic_btn_cn.setOnClickListener {
            // Posted sticky so a subscriber that registers after this activity finishes still
            // receives it.
            EventBus.getDefault().postSticky(MessageEvent(MessageType.MoreTraffic))
            finish()
        }

        // Placeholder speed text until message 1 replaces it.
        net_state_tv_1.text = resources.getString(R.string.mb_s)

        createAndLoadBannerAd()
    }

    fun createAndLoadBannerAd() {
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"

        bannerAdLayout.removeAllViews()
        bannerAdLayout.addView(adView)

        adView.adSize = AdSize(320, 100)

        val adRequest = AdRequest.Builder()
                .build()

        adView.loadAd(adRequest)
    }

    fun startRadarAnim() {
        rotateAnimation = RotateAnimation(
                0f, 500f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        )

        // At 500 degrees per 4000 ms cycle, message 2 arrives as the first cycle ends. The
        // infinite repeat keeps the image turning only until message 2 or onStop clears it.
        rotateAnimation?.duration = 4000L
        rotateAnimation?.fillAfter = true
        rotateAnimation?.repeatMode = Animation.RESTART
        rotateAnimation?.interpolator = LinearInterpolator()
        rotateAnimation?.repeatCount = Animation.INFINITE
        radar_img.startAnimation(rotateAnimation)
    }

    override fun onStop() {
        super.onStop()
        radar_img.clearAnimation()
    }

    inner class MyHandle : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when(msg.what) {
                1 -> {
                    net_state_layout.visibility = View.VISIBLE
                    // Rows 1 and 3 both follow this single flag; row 1 shows the current download
                    // speed only when it is set.
                    if (TrafficControler.sFabChecked) {
                        net_state_tv_1.text = "↓" + FlowUtils.getInstance().speedDown
                        state_img_1.setBackgroundResource(R.drawable.ic_net_state_success)
                        state_img_3.setBackgroundResource(R.drawable.ic_net_state_success)
                    } else {
                        net_state_tv_1.text = resources.getString(R.string.mb_s)
                        state_img_1.setBackgroundResource(R.drawable.ic_net_state_fail)
                        state_img_3.setBackgroundResource(R.drawable.ic_net_state_fail)
                    }

                    // Row 2 is judged on its own, from checkNet for this activity, regardless of
                    // the flag above.
                    if (DeviceIdUtils.checkNet(this@CheckNetActivity)) {
                        state_img_2.setBackgroundResource(R.drawable.ic_net_state_success)
                    } else {
                        state_img_2.setBackgroundResource(R.drawable.ic_net_state_fail)
                    }
                }

                2 -> {
                    // Stops the radar without touching the results shown a second earlier.
                    radar_img.clearAnimation()
                }

                else -> {}
            }
        }
    }
}
