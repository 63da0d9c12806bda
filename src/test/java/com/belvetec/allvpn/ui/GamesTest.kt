/*
 * Drives PlayGameActivity under Robolectric against the stub backend, checking coins, traffic, the
 * daily sign-in and the spinning wheel. Each test starts with its own machine code, zeroed
 * TrafficControler totals and no sticky events. open rebuilds the screen and waits until the day's
 * sign-in reward lands in sCurrCoins. Day-bound state lives in PreferencesUtils under keys that
 * hold a date, and a test moves to a new day by writing an older date there.
 */
package com.belvetec.allvpn.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.belvetec.allvpn.AngApplication
import com.belvetec.allvpn.Constant
import com.belvetec.allvpn.R
import com.belvetec.allvpn.StubBackend
import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.idleUntil
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.DateTimeUtil
import com.belvetec.allvpn.util.PreferencesUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    private val app get() = AngApplication.instance
    private var game: ActivityController<PlayGameActivity>? = null

    @Before
    fun setUp() {
        StubBackend.use()
        Constant.sMachineCode = "games-" + System.nanoTime()
        TrafficControler.sCurrCoins = 0
        TrafficControler.sCurrEffTraffic = 0
        TrafficControler.sAdCheckCode = ""
        // Sticky events left by an earlier test would otherwise reach the new screen when it
        // registers.
        EventBus.getDefault().removeAllStickyEvents()
    }

    @After
    fun tearDown() {
        game?.destroy()
    }

    /** Opens the games screen afresh and waits for the day's sign-in reward, if any, to be saved. */
    private fun open(coinsAfter: Int?): PlayGameActivity {
        game?.destroy()
        game = Robolectric.buildActivity(PlayGameActivity::class.java).setup()
        // coinsAfter is the total expected once the sign-in reward is saved; null skips the wait.
        if (coinsAfter != null) idleUntil { TrafficControler.sCurrCoins == coinsAfter }
        return game!!.get()
    }

    private fun text(id: Int) = game!!.get().findViewById<TextView>(id).text.toString()

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun videosGiveCoinsOrTraffic() {
        // The first sign-in of a new code gives 10 coins, so adding the video's 100 makes 110.
        val activity = open(10)
        activity.findViewById<View>(R.id.watch_video_coin).performClick()
        assertEquals("You got 100 coins", ShadowToast.getTextOfLatestToast())
        assertEquals(DateTimeUtil.getCurrentTime(), PreferencesUtils.getString(app, "key_watch_video_coin"))
        idleUntil { text(R.id.coin_count_tv) == "110" }
        assertEquals(110, TrafficControler.sCurrCoins)

        activity.findViewById<View>(R.id.watch_video_traffic).performClick()
        // The traffic is credited at once, 100 MB counted as 100 * 1024 * 1024 bytes, before any
        // reply comes back.
        assertEquals(100L * 1024 * 1024, TrafficControler.sCurrEffTraffic)
        idleUntil { TrafficControler.sAdCheckCode.isNotEmpty() }
        val first = TrafficControler.sAdCheckCode
        activity.findViewById<View>(R.id.watch_video_traffic).performClick()
        assertEquals("You got 100 MB of traffic", ShadowToast.getTextOfLatestToast())
        // the backend takes only the last code it gave, and answers with a new one
        idleUntil { TrafficControler.sAdCheckCode != first }
        assertEquals(200L * 1024 * 1024, TrafficControler.sCurrEffTraffic)
    }

    @Test
    fun withNoVideoLoadedATapToastsAndLoadsAnother() {
        val activity = open(10)
        activity.findViewById<View>(R.id.watch_video_coin).performClick()
        // The first tap uses up the loaded video, so the second finds none and toasts; idling then
        // lets another video load before the third tap.
        activity.findViewById<View>(R.id.watch_video_coin).performClick()
        assertEquals(app.getString(R.string.ad_load_fail_try_again), ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.watch_video_coin).performClick()
        assertEquals("You got 100 coins", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anAwardShowsUntilTapped() {
        val activity = open(10)
        // Posted on the main thread, the event is handled before the assertions below, with no
        // idling.
        EventBus.getDefault().postSticky(MessageEvent(MessageType.PlayGameAward).put("coin", 50))
        val overlay = activity.findViewById<View>(R.id.game_result_layout)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("+50Coins", text(R.id.reward_coin_count))
        overlay.performClick()
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun signInAdvancesOncePerDayAndWrapsAfterDaySeven() {
        // Finds each sign_in_item_N id by reflection on R.id and returns the selected state of
        // days 1 to 7.
        fun signed() = (1..7).map { game!!.get().findViewById<View>(
            R.id::class.java.getField("sign_in_item_$it").getInt(null)).isSelected }

        open(10)
        assertEquals("Reward10gold coins!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, false, false, false, false, false, false), signed())

        // Opening again on the same day gives no second reward: the coins stay at 10 and the count
        // stays at 1.
        open(10)
        idle(1)
        assertEquals(10, TrafficControler.sCurrCoins)
        assertEquals(1, PreferencesUtils.getInt(app, "key_sign_in_count"))

        // An older stored date makes the next open a new day, so day two adds 20 and the total
        // reaches 30.
        PreferencesUtils.putString(app, "key_sign_in_count_day", "2000-01-01")
        open(30)
        assertEquals(listOf(true, true, false, false, false, false, false), signed())

        // After day seven the count wraps to 1 and the day-one reward is paid again: 30 + 10 = 40.
        PreferencesUtils.putInt(app, "key_sign_in_count", 7)
        PreferencesUtils.putString(app, "key_sign_in_count_day", "2000-01-02")
        open(40)
        assertEquals(1, PreferencesUtils.getInt(app, "key_sign_in_count"))
        assertEquals(DateTimeUtil.getCurrentTime(), PreferencesUtils.getString(app, "key_sign_in_count_day"))
    }

    @Test
    fun theWheelGivesFiveSpinsADayAndRewardsItsSegment() {
        val activity = open(10)
        val start = activity.findViewById<View>(R.id.id_start_btn)
        start.performClick()
        // Six seconds of looper time let the wheel finish its spin.
        idle(6)
        val award = text(R.id.reward_coin_count).removePrefix("+").removeSuffix("Coins").toInt()
        assertTrue(award in intArrayOf(5, 200, 150, 100, 50, 30, 20, 10))
        idleUntil { TrafficControler.sCurrCoins == 10 + award }
        assertEquals("Spin chances: 1/5", text(R.id.spin_chance_tv))

        // Four of these taps use the remaining spins and the last one finds none, so the count
        // stops at 5/5.
        repeat(5) {
            start.performClick()
            idle(6)
        }
        assertEquals("Spin chances: 5/5", text(R.id.spin_chance_tv))
        assertEquals(5, PreferencesUtils.getInt(app, "key_spin_chances"))

        // An older date resets the count to 0 on the next open; no reward is expected then, so
        // open waits for none.
        PreferencesUtils.putString(app, "key_spin_chances_day", "2000-01-01")
        open(null)
        assertEquals("Spin chances: 0/5", text(R.id.spin_chance_tv))
    }
}
