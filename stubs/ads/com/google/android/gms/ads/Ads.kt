// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
// calls. Every load succeeds and is delivered on the main thread; show() plays the ad's callbacks.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Posts the stub loads' callbacks to the main thread; AdSize here always has height 50, where the
 * real SDK picks an adaptive height for the device.
 */
internal val mainHandler = Handler(Looper.getMainLooper())

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError

class LoadAdError : AdError()

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationBannerAdSizeWithWidth(context: Context, width: Int) = AdSize(width, 50)
    }
}

/** A plain view in the banner's place: it shows no ad. */
class AdView(context: Context) : View(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null

    fun loadAd(adRequest: AdRequest) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
