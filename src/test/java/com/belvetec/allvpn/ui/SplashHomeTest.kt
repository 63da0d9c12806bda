/*
 * Provides the server() and startedClass() helpers used by the other ui tests in this package. It
 * then tests the splash screen and the home screen. The splash shows a privacy agreement until it
 * is accepted and an app-open ad before home opens exactly once. Home picks a server through
 * ServerListActivity, connects and disconnects, and reacts to EventBus events. reset clears the
 * splash's static progress and ad flags, the connected flag and sticky events, because these are
 * static and survive from one test to the next.
 */
package com.belvetec.allvpn.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.belvetec.allvpn.AngApplication
import com.belvetec.allvpn.R
import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.dto.VPNBean
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.AngConfigManager
import com.belvetec.allvpn.util.PreferencesUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

fun server(id: Int, location: String, vip: Int = 0) = VPNBean().apply {
    ID = id
    IP = "192.0.2.$id"
    Location = location
    Vip = vip
}

/**
 * Each call takes the next started activity off the shadow's queue, so two calls in a row can
 * check that only one activity was started. Returns null when nothing was started.
 */
fun startedClass(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

@RunWith(RobolectricTestRunner::class)
class SplashHomeTest {

    @Before
    fun reset() {
        TrafficControler.sFabChecked = false
        EventBus.getDefault().removeAllStickyEvents()
        SplashActivity.progress = 0
        SplashActivity.backFromAd = false
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun agreementShowsUntilAcceptedThenStartsGoStraightHome() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.privacy_layout).visibility)
        val privacy = splash.findViewById<TextView>(R.id.tv_privacy)
        (privacy.text as Spanned).getSpans(0, privacy.text.length, ClickableSpan::class.java)[0].onClick(privacy)
        assertEquals(HtmlActivity::class.java.name, startedClass(splash))

        // The test expects the box to start ticked. One tap unticks it, so Enter is refused with a
        // toast and nothing starts even after 6 seconds. A second tap ticks it again.
        splash.findViewById<View>(R.id.img_privacy).performClick()
        splash.findViewById<View>(R.id.tv_enter).performClick()
        assertEquals("Please agree to the privacy agreement", ShadowToast.getTextOfLatestToast())
        idle(6)
        assertNull(startedClass(splash))

        splash.findViewById<View>(R.id.img_privacy).performClick()
        splash.findViewById<View>(R.id.tv_enter).performClick()
        // Acceptance is saved under the "privacy" key, which is what lets the next splash skip the
        // agreement.
        assertTrue(PreferencesUtils.getBoolean(splash, "privacy"))

        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.GONE, again.findViewById<View>(R.id.privacy_layout).visibility)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.progress_layout).visibility)
        idle(6)
        // The second call returning null shows that home was started once only.
        assertEquals(HomeActivity::class.java.name, startedClass(again))
        assertNull(startedClass(again))
    }

    @Test
    fun appOpenAdShowsOverTheSplashAndHomeOpensOnceAfterIt() {
        PreferencesUtils.putBoolean(AngApplication.instance, "privacy", true)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Running the pending tasks shows the app-open ad, which sets backFromAd.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SplashActivity.backFromAd)
        // Pausing and resuming imitates coming back from the ad, which opens home. No second home
        // start follows later.
        controller.pause().resume()
        assertEquals(HomeActivity::class.java.name, startedClass(controller.get()))
        idle(6)
        assertNull(startedClass(controller.get()))

        // A splash that is finished and destroyed right after create must stop advancing, so the
        // static progress stays at 0.
        val left = Robolectric.buildActivity(SplashActivity::class.java).create()
        left.get().finish()
        left.destroy()
        idle(1)
        assertEquals(0, SplashActivity.progress)
    }

    @Test
    fun appOpenAdShowsAgainInTheForegroundAndReloadsAfterDismissal() {
        val manager = AngApplication.instance.appOpenManager!!
        // Showing the ad uses it up. Running the looper loads a new one, and bringing the app back
        // to the foreground with onStart shows it again.
        manager.showAdIfAvailable()
        assertFalse(manager.isAdAvailable())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.isAdAvailable())

        manager.onStart()
        assertTrue(SplashActivity.backFromAd)
        assertFalse(manager.isAdAvailable())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.isAdAvailable())
        // Reset so that later tests do not see the flag.
        SplashActivity.backFromAd = false
    }

    @Test
    fun homeChoosesConnectsAndDisconnects() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        val connect = home.findViewById<TextView>(R.id.btn_connect)
        // With no server chosen, connecting only shows a toast and stays disconnected.
        connect.performClick()
        assertEquals("Please choose a server", ShadowToast.getTextOfLatestToast())
        assertFalse(TrafficControler.sFabChecked)

        // A server is chosen twice, so the second result must replace the first. Each choice goes
        // through ServerListActivity opened for a result.
        for (chosen in listOf(server(2, "Japan"), server(5, "Canada"))) {
            home.findViewById<View>(R.id.ll_server).performClick()
            val forResult = shadowOf(home).nextStartedActivityForResult
            assertEquals(ServerListActivity::class.java.name, forResult.intent.component!!.className)
            shadowOf(home).receiveResult(forResult.intent, Activity.RESULT_OK, Intent().putExtra("vpn", chosen))
            assertEquals(chosen.Location, home.findViewById<TextView>(R.id.tv_server).text)
        }

        // Connecting opens the connected screen with the chosen server, makes Canada (id 5) the
        // active entry and stores a config that holds its IP.
        connect.performClick()
        assertTrue(TrafficControler.sFabChecked)
        assertEquals("Disconnect", connect.text)
        val connected = shadowOf(home).nextStartedActivity
        assertEquals(ConnectSuccessActivity::class.java.name, connected.component!!.className)
        assertEquals("Canada", (connected.getSerializableExtra("vps") as VPNBean).Location)
        assertEquals(5, AngConfigManager.configs.vmess[AngConfigManager.configs.index].ID)
        val config = PreferenceManager.getDefaultSharedPreferences(home).getString(AngConfigManager.PREF_CURR_CONFIG, "")!!
        assertTrue(config.contains("192.0.2.5"))

        // A second tap on the same button disconnects.
        connect.performClick()
        assertFalse(TrafficControler.sFabChecked)
        assertEquals("Connect", connect.text)

        home.findViewById<View>(R.id.btn_routing).performClick()
        assertEquals(RoutingSettingsActivity::class.java.name, startedClass(home))
        controller.destroy()
    }

    @Test
    fun homeTakesStopConnectAndMoreTrafficEvents() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        home.findViewById<View>(R.id.ll_server).performClick()
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("vpn", server(1, "Japan")))
        home.findViewById<View>(R.id.btn_connect).performClick()
        // Clears the activities started while connecting, so the next checks see only the ones
        // that events start.
        shadowOf(home).clearNextStartedActivities()

        // A StopConnect event with a payload must disconnect, just as the button does.
        EventBus.getDefault().postSticky(MessageEvent(MessageType.StopConnect).put("hello"))
        assertFalse(TrafficControler.sFabChecked)
        assertEquals("Connect", home.findViewById<TextView>(R.id.btn_connect).text)

        EventBus.getDefault().postSticky(MessageEvent(MessageType.MoreTraffic))
        assertEquals(PlayGameActivity::class.java.name, startedClass(home))
        controller.destroy()

        // MoreTraffic was posted as sticky, yet a new home screen starts nothing, so the event is
        // not acted on a second time.
        val next = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertNull(startedClass(next.get()))
        next.destroy()
    }
}
