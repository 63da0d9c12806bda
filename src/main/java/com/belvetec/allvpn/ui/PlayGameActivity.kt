/*
 * Runs a rewards screen where the user watches a rewarded video ad to earn either coins or
 * traffic. Each of the two panels logs a Firebase event, sets currAwardType and calls
 * showRewardAd. onUserEarnedReward then reads currAwardType to pick which grant to make through
 * TrafficControler. One RewardedAd is loaded in onCreate and replaced after every close or failed
 * readiness check. Coin totals and award results arrive as EventBus events, which are received
 * only between register in onCreate and unregister in onDestroy.
 */
package com.belvetec.allvpn.ui

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.belvetec.allvpn.R
import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.DateTimeUtil
import com.belvetec.allvpn.util.PreferencesUtils
import com.belvetec.allvpn.util.SystemBarTintManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PlayGameActivity : AppCompatActivity() {

    /**
     * Selects the grant made in onUserEarnedReward: 1 means traffic and any other value means
     * coins. The click handlers assign it just before showRewardAd, so it holds whichever panel
     * was tapped last.
     */
    var currAwardType = 0


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setStatusBarColor(this, R.color.game_page_title)

        // rewardedAd is lateinit. Assigning it here, before any click listener exists, ensures
        // showRewardAd never reads it uninitialized.
        rewardedAd = createAndLoadRewardedAd()

        setContentView(R.layout.activity_play_game)

        this.findViewById<View>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                this@PlayGameActivity.finish()
            }
        })

        this.findViewById<LinearLayout>(R.id.watch_video_coin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Logged with value 0 at tap time, before any ad is shown, so this event counts
                // taps rather than earned rewards.
                faLogEvent("get_100_coins", 0)
                currAwardType = 0
                showRewardAd()
            }
        })

        this.findViewById<LinearLayout>(R.id.watch_video_traffic).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                faLogEvent("get_100m_traffic", 0)
                currAwardType = 1
                showRewardAd()
            }
        })

        // A tap anywhere on the result overlay hides it; a later PlayGameAward event shows it
        // again.
        this.findViewById<FrameLayout>(R.id.game_result_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                findViewById<FrameLayout>(R.id.game_result_layout).visibility = View.GONE
            }
        })

        // The starting count is read from the static TrafficControler.sCurrCoins; later changes
        // arrive as RefCoinCount events.
        this.findViewById<TextView>(R.id.coin_count_tv).setText(TrafficControler.sCurrCoins.toString())
        // Registered after setContentView because the handlers look up views by id; it is paired
        // with unregister in onDestroy.
        EventBus.getDefault().register(this)

    }


    override fun onDestroy() {
        super.onDestroy()
        // EventBus holds subscribers until unregistered, so skipping this would keep delivering
        // events to a destroyed activity.
        EventBus.getDefault().unregister(this)
    }



    /**
     * MAIN mode delivers events on the UI thread, which the TextView and visibility updates
     * require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.RefCoinCount -> {
                // The "coin" value replaces the displayed number as-is; for example, 250 shows
                // "250".
                this.findViewById<TextView>(R.id.coin_count_tv).setText(event.getInt("coin").toString())
            }
            MessageType.PlayGameAward -> {
                // For example, coin 30 renders "+30Coins", with no space before the word.
                this.findViewById<TextView>(R.id.reward_coin_count).setText("+" + event.getInt("coin").toString() + "Coins")
                this.findViewById<FrameLayout>(R.id.game_result_layout).visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }


    /**
     * A fresh instance is created after each close, and whenever a tap finds the ad not loaded.
     */
    private lateinit var rewardedAd: RewardedAd

    /**
     * Returns as soon as loading starts, before it finishes. The load callbacks do nothing, so
     * readiness is only learned through isLoaded in showRewardAd.
     */
    fun createAndLoadRewardedAd(): RewardedAd {
        val rewardedAd = RewardedAd(this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        val adLoadCallback = object: RewardedAdLoadCallback() {

            override fun onRewardedAdLoaded() {
                // Ad successfully loaded.
            }
            override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                // Ad failed to load.
            }
        }
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        return rewardedAd
    }

    fun showRewardAd(){
        // When not yet loaded, the else branch asks the user to retry and starts a new load.
        if (rewardedAd.isLoaded) {
            val adCallback = object: RewardedAdCallback() {
                override fun onRewardedAdOpened() {

                }
                override fun onRewardedAdClosed() {
                    // Reloads after each close so that the next tap can show an ad.
                    rewardedAd = createAndLoadRewardedAd()
                }
                override fun onUserEarnedReward(reward: RewardItem) {
                    // The grant time is stored under a separate key for each reward type.
                    val currTime = DateTimeUtil.getCurrentTime()
                    if (currAwardType == 1) {
                        val tip = getString(R.string.ad_award_traffic, 100)
                        Toast.makeText(this@PlayGameActivity, tip, Toast.LENGTH_SHORT).show()
                        PreferencesUtils.putString(this@PlayGameActivity, "key_watch_video_traffic", currTime)
                        TrafficControler.get().addReward(this@PlayGameActivity)
                    }
                    else {
                        val tip = getString(R.string.ad_award_coin, 100)
                        Toast.makeText(this@PlayGameActivity, tip, Toast.LENGTH_SHORT).show()
                        PreferencesUtils.putString(this@PlayGameActivity, "key_watch_video_coin", currTime)
                        TrafficControler.get().rewardGoldCoin(this@PlayGameActivity, 100, "3")
                    }
                }
                // No reload happens here: the same instance stays in place, and the next tap
                // checks isLoaded again.
                override fun onRewardedAdFailedToShow(adError: AdError) {

                    Toast.makeText(this@PlayGameActivity, R.string.ad_load_failed, Toast.LENGTH_SHORT).show()
                }
            }
            rewardedAd.show(this, adCallback)
        } else {
            Toast.makeText(this@PlayGameActivity, R.string.ad_load_fail_try_again, Toast.LENGTH_SHORT).show()
            // Replaces the instance even if its load is still in progress.
            rewardedAd = createAndLoadRewardedAd()
        }
    }


    /**
     * Works in three tiers. SDK 21 and up sets the window color directly. SDK 19–20 makes the bar
     * translucent, then tints it with SystemBarTintManager. Below 19, nothing changes.
     */
    fun setStatusBarColor(activity: Activity, colorResource: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = activity.resources.getColor(colorResource)
        } else if (Build.VERSION.SDK_INT >= 19) {
            // On SDK 19–20, transparencyBar takes its KITKAT branch and sets
            // FLAG_TRANSLUCENT_STATUS before the tint is applied.
            transparencyBar(activity)
            val tintManager = SystemBarTintManager(activity)
            tintManager.setStatusBarTintEnabled(true)
            tintManager.setStatusBarTintResource(colorResource)
        }
    }

    fun transparencyBar(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor=Color.TRANSPARENT
            val decorView = window.decorView
            // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets content lay out under the
            // now-transparent status bar.
            val option = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            decorView.systemUiVisibility = option
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Sends key as the event name, with value under the "value" parameter; every call in this
     * class passes 0.
     */
    fun faLogEvent(key: String, value: Int) {
        val params = Bundle()
        params.putInt("value", value)
        FirebaseAnalytics.getInstance(this).logEvent(key, params)
    }
}
