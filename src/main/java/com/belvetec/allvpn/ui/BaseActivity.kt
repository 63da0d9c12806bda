/*
 * Gives each screen that extends it a status bar coloured from R.color.main_bg in onCreate, back
 * navigation from the toolbar home button, and a helper for logging analytics events.
 * setStatusBarColor picks its method by API level. On 21 and later it colours the window directly.
 * On 19 and 20 it makes the bar translucent through transparencyBar, then lays a
 * SystemBarTintManager tint over it. Below 19 it does nothing.
 */
package com.belvetec.allvpn.ui

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.belvetec.allvpn.R
import com.belvetec.allvpn.util.SystemBarTintManager

abstract class BaseActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bg_color = R.color.main_bg
        setStatusBarColor(this, bg_color)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow reports android.R.id.home; it is handled as a back press and
            // consumed.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    open fun setStatusBarColor(activity: Activity, colorId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            // Translucency must be cleared and bar background drawing enabled, or the window
            // ignores statusBarColor.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = activity.resources.getColor(colorId)
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only reached on API 19 and 20, so transparencyBar takes its translucent-status
            // branch here.
            transparencyBar(activity)
            val tintManager = SystemBarTintManager(activity)
            tintManager.setStatusBarTintEnabled(true)
            tintManager.setStatusBarTintResource(colorId)
        }
    }

    open fun transparencyBar(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            val window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            val decorView: View = window.getDecorView()
            // These flags let content draw under the now transparent status bar.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else if (Build.VERSION.SDK_INT >= 19) {
            val window = activity.window
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
    }

    /**
     * Logs an event named by key whose only parameter is the integer under "value".
     */
    fun faLogEvent(key: String, value: Int) {
        val bundle = Bundle()
        bundle.putInt("value", value)

        FirebaseAnalytics.getInstance(this).logEvent(key, bundle)
    }

}
