// Stand-in for the Mobile Ads SDK's rewarded ad (see ../Ads.kt).
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mainHandler

/**
 * Imitates the older rewarded ad: the context and ad unit are ignored, and RewardItem carries no
 * type or amount, unlike the real SDK's.
 */
class RewardItem

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {}
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    open fun onUserEarnedReward(reward: RewardItem) {}
    open fun onRewardedAdFailedToShow(adError: AdError) {}
}

class RewardedAd(context: Context, adUnitId: String) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        mainHandler.post {
            isLoaded = true
            callback.onRewardedAdLoaded()
        }
    }

    /** Plays the ad once: opened, the reward, closed. */
    fun show(activity: Activity, callback: RewardedAdCallback) {
        isLoaded = false
        callback.onRewardedAdOpened()
        callback.onUserEarnedReward(RewardItem())
        callback.onRewardedAdClosed()
    }
}
