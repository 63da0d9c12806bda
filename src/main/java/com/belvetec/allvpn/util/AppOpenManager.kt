/*
 * Shows an app open ad when the whole app returns to the foreground. setApplication must run
 * first: it registers for every activity's lifecycle and the process lifecycle, and it supplies
 * the context used for loading. Activity start and resume record the activity that show() needs.
 * The process ON_START event calls showAdIfAvailable, which shows a loaded ad under four hours old
 * or else starts a load. A dismissed ad is dropped and replaced by a new load. The first load that
 * completes while SplashActivity is current shows itself, once.
 */
package com.belvetec.allvpn.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.belvetec.allvpn.AngApplication
import com.belvetec.allvpn.ui.SplashActivity

import java.util.Date

/** Loads app open ads and shows them when the app comes to the foreground. */
class AppOpenManager : LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var currentActivity: Activity? = null

    private val LOG_TAG: String = "AppOpenManager"

    /**
     * Cleared the first time a load completes on SplashActivity, so later loads wait for the next
     * ON_START instead of showing at once.
     */
    private var firstShow: Boolean = true

    /**
     * Set when the ad appears and cleared on dismissal, so an ON_START during display does not
     * show the ad again.
     */
    private var isShowingAd = false

    /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
    private var loadTime: Long = 0

    private var myApplication: AngApplication? = null

    fun setApplication(myApplication: AngApplication?) {
        this.myApplication = myApplication
        this.myApplication?.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Shortcut for loading an ad with {@link AdRequest}.
     */
    private fun getAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * Requests an app open ad unless a fresh one is already loaded.
     */
    fun fetchAd() {
        // While a fresh ad is held, no second request is made, even if a load is already under
        // way.
        if (isAdAvailable()) {
            return
        }
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAppOpenAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
                loadTime = Date().time
                if (currentActivity is SplashActivity
                    && firstShow) {
                    firstShow = false
                    // Without this, the ad loaded during the splash would only appear at the next
                    // foreground event.
                    showAdIfAvailable()
                }
            }
            override fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {}
        }
        loadCallback?.run {
            val request = getAdRequest()
            AppOpenAd.load(myApplication, "ca-app-pub-0000000000000000/0000000000", request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, this)
        }
    }

    /** Utility method to check if ad was loaded less than n hours ago. */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        // Example: an ad loaded 3 hours ago gives 10,800,000 ms, which is below 4 * 3,600,000 =
        // 14,400,000, so it counts as fresh.
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    /** Check if ad exists and can be shown. */
    fun isAdAvailable(): Boolean {
        // The null check comes first, so the initial loadTime of 0 never decides anything alone.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity ) {
        currentActivity = activity
    }

    fun showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable()) {
            Log.d(LOG_TAG, "Will show ad.")
            val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // The ad must be cleared before fetchAd, because fetchAd returns early while
                    // an ad is still available.
                    appOpenAd = null
                    isShowingAd = false
                    fetchAd()
                    SplashActivity.backFromAd = true
                }

                override fun onAdShowedFullScreenContent() { isShowingAd = true }
                // If showing fails, the ad is kept and isShowingAd stays false, so the next
                // ON_START tries it again.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {}
            }
            appOpenAd?.apply {
                show(currentActivity, fullScreenContentCallback)
            }
        } else {
            Log.d(LOG_TAG, "Can not show ad.")
            // While an ad is on screen this fetch returns at once, because that ad still counts as
            // available.
            fetchAd()
        }
    }

    /**
     * The process-wide ON_START fires when the app as a whole enters the foreground, not for each
     * activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        showAdIfAvailable()
        Log.d(LOG_TAG, "onStart")
    }

    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStopped(activity: Activity) {
    }
}
