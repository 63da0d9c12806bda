/*
 * Runs the startup screen. On the first run it shows a privacy agreement with a link to
 * HtmlActivity and an accept toggle. Enter stores acceptance and starts loading. Loading asks the
 * app-open ad manager to show an ad and drives a progress bar through Handler ticks until
 * HomeActivity opens. The companion flag backFromAd, when set, makes onResume go home at once.
 * progress lives in the companion, so it is shared by every instance of this screen.
 */
package com.belvetec.allvpn.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.belvetec.allvpn.AngApplication
import com.belvetec.allvpn.R
import com.belvetec.allvpn.util.PreferencesUtils
import com.belvetec.allvpn.util.ToastUtils

class SplashActivity : BaseActivity() {
    /**
     * Preference key whose stored true value skips the agreement on later starts.
     */
    val PRIVACY = "privacy"
    /**
     * Starts true, so the agreement counts as accepted until the checkbox image is tapped.
     */
    var accept = true

    companion object {
        /**
         * Reset to 0 only when it reaches 100, so a run that is cut short leaves its value for the
         * next loading.
         */
        var progress = 0
        var backFromAd = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The agreement shows until its acceptance is stored; after that a start goes straight to loading.
        if (PreferencesUtils.getBoolean(this, PRIVACY)) {
            showLoading()
        } else {
            findViewById<LinearLayout>(R.id.privacy_layout).visibility = View.VISIBLE
            initData()
            initListener()
        }
    }

    override fun onResume() {
        super.onResume()
        if (backFromAd){
            backFromAd = false
            toHome()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving before loading ends (back) stops the ticks, so they no longer run on shared progress.
        mHandler.removeCallbacksAndMessages(null)
    }

    fun showLoading() {
        findViewById<LinearLayout>(R.id.progress_layout).visibility = View.VISIBLE
        // With no ad manager the safe call skips the ad and loading goes on alone.
        AngApplication.instance.appOpenManager?.showAdIfAvailable()
        // Starts the tick loop that message 2 keeps alive.
        mHandler.sendEmptyMessageDelayed(2, 50)
    }

    fun toHome() {
        // Loading and a dismissed ad may both lead here: home opens once, and loading stops.
        if (isFinishing) return
        mHandler.removeCallbacksAndMessages(null)
        backFromAd = false
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    /**
     * Message 1 goes home at once; message 2 is a tick. From 0 it takes 100 increments plus a
     * final tick at 100, about 101 × 50 ms ≈ 5 s, before HomeActivity opens.
     */
    var mHandler: Handler = object : Handler(){
        public override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what){
                1 -> {
                    toHome()
                }
                2 -> {
                    if (progress == 100) {
                        progress = 0
                        toHome()
                    } else {
                        progress++
                        this.sendEmptyMessageDelayed(2, 50)
                    }
                    // After the last tick this sets the bar to 0, because progress was reset just
                    // above.
                    findViewById<ProgressBar>(R.id.progress_bar).progress = progress
                }
            }
        }
    }

    private fun initListener() {

        findViewById<TextView>(R.id.tv_enter).setOnClickListener {
            if (!accept) {
                ToastUtils.toast("Please agree to the privacy agreement")
                return@setOnClickListener
            }
            // Stored before loading starts, so the next launch goes straight to loading.
            PreferencesUtils.putBoolean(this@SplashActivity, PRIVACY, true)
            showLoading()
        }
        findViewById<ImageView>(R.id.img_privacy).setOnClickListener {
            accept = !accept
            if (accept) {
                findViewById<ImageView>(R.id.img_privacy).setImageResource(R.drawable.ic_launch_privacy_active)
            } else {
                findViewById<ImageView>(R.id.img_privacy).setImageResource(R.drawable.ic_launch_privacy)
            }
        }
    }

    private fun initData() {
        val spannableStringBuilder = SpannableStringBuilder("By clicking the Enter button, you agree to the user ")
        val privacyString = "privacy agreement"
        var segmentString: SpannableString = SpannableString(privacyString)
        // The span covers all of "privacy agreement", and a tap opens HtmlActivity.
        segmentString.setSpan(object : Clickable(object : View.OnClickListener {
            override fun onClick(v: View) {
                var intent = Intent(this@SplashActivity, HtmlActivity::class.java)
                startActivity(intent)
            }
        }) {
        }, 0, privacyString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        segmentString.setSpan (ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_blue)),
            0,privacyString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.append(segmentString)
        findViewById<TextView>(R.id.tv_privacy).text = spannableStringBuilder
        // Without LinkMovementMethod the TextView does not send taps to the ClickableSpan.
        findViewById<TextView>(R.id.tv_privacy).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Forwards span taps to the wrapped listener; it is open so the agreement text can use an
     * anonymous subclass.
     */
    open class Clickable(var onClickListener: View.OnClickListener) : ClickableSpan(), View.OnClickListener {
        override fun onClick(v: View) {
            onClickListener.onClick(v)
        }

        /**
         * Draws the link in the link colour with no underline; the ForegroundColorSpan set beside
         * it also colours the text.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = ds.linkColor
            ds.isUnderlineText = false
        }
    }
}
