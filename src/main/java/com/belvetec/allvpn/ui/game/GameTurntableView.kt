/*
 * A lucky wheel that allows MxCount spins per day. A click starts a resource-defined spin, and two
 * seconds later endAnimation swaps in a decelerating rotation that stops at a random slot. When
 * that rotation ends, the slot's coins are granted, the chance label is refreshed and a sticky
 * PlayGameAward event is posted. The number of spins used is saved with the current date, so on a
 * new day the count reads as zero; isRunning blocks overlapping spins.
 */
package com.belvetec.allvpn.ui.game

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belvetec.allvpn.R
import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.DateTimeUtil
import com.belvetec.allvpn.util.PreferencesUtils
import org.greenrobot.eventbus.EventBus

class GameTurntableView : LinearLayout {

    /**
     * mStartAnimation is the spin played while waiting for the result; mEndAnimation is rebuilt
     * for every stop.
     */
    lateinit var mStartAnimation: Animation
    lateinit var mEndAnimation: Animation
    /**
     * Set in playGame and cleared by the end animation's listener or by stopAnimation; while it is
     * set, clicks do nothing.
     */
    var isRunning = false //转盘是否正在运行

    /**
     * Prize per slot, indexed by mPrizePosition; its eight entries match mItemCount.
     */
    var RewardCoins = intArrayOf(5, 200, 150, 100, 50, 30, 20, 10)
    var mPrizePosition = 0 // 指定结束位置
    var mItemCount = 8 // 选项个数
    var gameCount = 0 // 游戏次数
    var MxCount = 5 // 可游戏次数

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // 开始动画
        mStartAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_anim)
        // The listener has no behaviour; all reward handling is attached to mEndAnimation instead.
        mStartAnimation.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation) {

            }
            override fun onAnimationEnd(animation: Animation) {

            }
            override fun onAnimationStart(animation: Animation) {

            }
        })

        // This first load only gives playGame an object to cancel before endAnimation has ever
        // built one.
        mEndAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_anim)

        findViewById<ImageView>(R.id.id_start_btn).setOnClickListener {
            // The chance is counted and saved when the spin starts, before any prize is known; the
            // label is not updated until the end animation finishes.
            if (gameCount < MxCount && !isRunning) {
                playGame()
                gameCount++
                PreferencesUtils.putInt(context, "key_spin_chances", gameCount)
                PreferencesUtils.putString(context, "key_spin_chances_day", DateTimeUtil.getCurrentTime())
            }
        }

        val currentDay = DateTimeUtil.getCurrentTime()
        val mDay = PreferencesUtils.getString(context, "key_spin_chances_day")
        // The same-day check matches GameSignInView; any other date, or no saved date, starts
        // again at zero chances used.
        if (mDay != null && mDay == currentDay) {
            gameCount = PreferencesUtils.getInt(context, "key_spin_chances")
        } else {
            gameCount = 0
        }
        // The label counts chances used, not chances left: after two spins it reads "Spin chances:
        // 2/5".
        findViewById<TextView>(R.id.spin_chance_tv).text = "Spin chances: ${gameCount}/${MxCount}"
    }

    fun playGame(){
        if (!isRunning) {
            isRunning = true
            // Resetting lets the same Animation instance start again from its beginning on every
            // spin.
            mStartAnimation.reset()
            findViewById<ImageView>(R.id.id_lucky_turntable).startAnimation(mStartAnimation)

            // Cancel the previous end animation, then run the stopping
            // animation after a delay.
            mEndAnimation.cancel()
            // Handler() binds to the calling thread's looper, here the click's thread, so
            // endAnimation runs on that thread 2000 ms later.
            Handler().postDelayed({ endAnimation() }, 2000)
        }
    }

    fun endAnimation() {
        // Pick a random position to stop at.
        mPrizePosition = (0..7).random()
        if (mPrizePosition >= mItemCount) {
            mPrizePosition = 0
        }

        // With 8 items each slot spans 45 degrees; position 3 gives 135, so the wheel turns to
        // 1800 + 135 = 1935 degrees.
        val angle = (360 / mItemCount) * mPrizePosition
        // Then we use animation to set the pausing position.
        // Here we let it run for five 360 degrees and then let it stop at the
        // target angle.
        mEndAnimation = RotateAnimation(0f, (360f * 5 + angle), Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
        // Three seconds of deceleration follow the two-second spin, so each play lasts about five
        // seconds in all.
        mEndAnimation.duration = 3000
        mEndAnimation.repeatCount = 0

        // Upper settings will let roulette pause after finish animation.
        mEndAnimation.fillAfter = true
        // In order to get a decelerate effect, we need to set interpolator object
        mEndAnimation.interpolator = DecelerateInterpolator()
        // When the animation ends, give the reward.
        mEndAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {

            }
            override fun onAnimationEnd(animation: Animation) {
                // The prize uses the same mPrizePosition that set the stop angle, for example
                // position 1 pays 200 coins.
                TrafficControler.get().rewardGoldCoin(context, RewardCoins[mPrizePosition], "2")

                findViewById<TextView>(R.id.spin_chance_tv).text = "Spin chances: ${gameCount}/${MxCount}"
                // isRunning is cleared only here, so another spin can begin only after the reward
                // has been granted.
                isRunning = false
                // Posted as sticky so that a subscriber registering later still gets the last
                // prize, read from the "coin" entry.
                EventBus.getDefault().postSticky(MessageEvent(MessageType.PlayGameAward).put("coin", RewardCoins[mPrizePosition]))
            }

            override fun onAnimationStart(animation: Animation) {}
        })
        findViewById<ImageView>(R.id.id_lucky_turntable).startAnimation(mEndAnimation)
        // In the last, we need to stop the spinning.
        mStartAnimation.cancel()
    }

    /**
     * Stops the wheel and allows a new spin; the chance already counted at click time stays
     * counted.
     */
    fun stopAnimation() {
        if (isRunning) {
            mStartAnimation.cancel()
            findViewById<ImageView>(R.id.id_lucky_turntable).clearAnimation()
            isRunning = false
        }
    }
}
