// Stand-in for the Mobile Ads SDK's app-open ad (see ../Ads.kt).
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mainHandler

/**
 * Loads and shows no real ad: the ad unit, request, orientation and activity are all ignored,
 * while the real SDK uses them to fetch an ad and show it in that activity.
 */
class AppOpenAd private constructor() {

    /** Shows the ad and dismisses it at once: showed, then dismissed. */
    fun show(activity: Activity?, callback: FullScreenContentCallback) {
        callback.onAdShowedFullScreenContent()
        callback.onAdDismissedFullScreenContent()
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAppOpenAdLoaded(ad: AppOpenAd) {}
        open fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        @JvmStatic
        fun load(context: Context?, adUnitId: String, request: AdRequest, orientation: Int, callback: AppOpenAdLoadCallback) {
            mainHandler.post { callback.onAppOpenAdLoaded(AppOpenAd()) }
        }
    }
}
