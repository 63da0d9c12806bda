/*
 * Runs a seven-day sign-in cycle that advances once per calendar day when the view is inflated.
 * The day count and the date it was last updated are kept in preferences, and the date from
 * DateTimeUtil is compared as a string. On a new day the count goes up, wrapping after seven. Then
 * signIn marks the items up to that day and, only on a new day, grants the coin reward through
 * TrafficControler.
 */
package com.belvetec.allvpn.ui.game

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.Toast
import com.belvetec.allvpn.R
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.DateTimeUtil
import com.belvetec.allvpn.util.PreferencesUtils

class GameSignInView : FrameLayout {

    /**
     * After a new-day inflate this is in 1..7; on a repeat visit the same day, it keeps the stored
     * value as it is.
     */
    var signInDays = 0
    lateinit var mRewardViews: ArrayList<SignInItem>

    /**
     * Coins for each day, indexed by day minus one and matched position for position with
     * REWARD_VIEW_ID.
     */
    var REWARD_INFO = intArrayOf(10, 20, 30, 40, 50, 60, 70)

    var REWARD_VIEW_ID = intArrayOf(R.id.sign_in_item_1, R.id.sign_in_item_2,
        R.id.sign_in_item_3, R.id.sign_in_item_4, R.id.sign_in_item_5, R.id.sign_in_item_6,
        R.id.sign_in_item_7)

    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        mRewardViews = ArrayList()
        for (i in REWARD_VIEW_ID.indices) {
            // Each of the seven IDs must resolve to a SignInItem child in the inflated layout.
            mRewardViews.add(findViewById<SignInItem>(REWARD_VIEW_ID[i]))
        }
        val currentDay = DateTimeUtil.getCurrentTime()
        //获取当前签到天数 和签到日期
        signInDays = PreferencesUtils.getInt(context, "key_sign_in_count")
        val mDay: String? = PreferencesUtils.getString(context, "key_sign_in_count_day")

        if ( mDay != null && mDay == currentDay) {
            //如果是同一天，就不再增加签到天数，也不再发放金币
            signIn(signInDays, false)
        } else {
            // A stored value of 7 (or anything out of range) resets to 0 and becomes day 1; a
            // stored 3 becomes day 4.
            if (signInDays > 6 || signInDays < 0) {
                signInDays = 0
            }
            signInDays++
            signIn(signInDays, true)
        }
        //更改完成后，更新sp保存的签到天数和签到日期
        PreferencesUtils.putInt(context, "key_sign_in_count", signInDays)
        // The date is rewritten on every inflate, so a repeat visit the same day keeps matching
        // and grants nothing.
        PreferencesUtils.putString(context, "key_sign_in_count_day", currentDay)
    }

    fun signIn(day: Int, reward: Boolean) {
        for (i in mRewardViews.indices) {
            // Items before index day are marked signed: for day 3, items 0 to 2 are signed and 3
            // to 6 are not.
            if (i >= day) {
                mRewardViews[i].setSignIn(REWARD_INFO[i], "Day" + (i + 1), false)
            } else {
                mRewardViews[i].setSignIn(REWARD_INFO[i], "Day" + (i + 1), true)
            }
        }
        if (!reward) {
            return
        }
        // Day 3 gives REWARD_INFO[2] = 30 coins; day must be at least 1 here, which the new-day
        // branch ensures.
        var coin = REWARD_INFO[day - 1]
        Toast.makeText(context, "Reward" + coin + "gold coins!",
            Toast.LENGTH_SHORT).show()

        // The turntable grants its prizes through the same call but passes "2" as the last
        // argument.
        TrafficControler.get().rewardGoldCoin(context, coin, "1")
    }
}
