/*
 * Robolectric tests for the network check screen, the connected screen, settings, the privacy
 * page, the traffic notification, the shared toast helper and traffic formatting. Tests drive the
 * activities and advance the main looper's clock with idle to fire delayed and repeating work.
 * Results are read from views, from the resource ids that backgrounds were created from, from
 * sticky EventBus events and from intents that the shadows recorded. setUp resets
 * TrafficControler's static connected flag and traffic counter and drops sticky events, because
 * these outlive a single test.
 */
package com.belvetec.allvpn.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.belvetec.allvpn.AngApplication
import com.belvetec.allvpn.R
import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.FlowUtils
import com.belvetec.allvpn.util.ToastUtils
import com.google.android.gms.ads.AdView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = AngApplication.instance

    @Before
    fun setUp() {
        TrafficControler.sFabChecked = false
        TrafficControler.sCurrEffTraffic = 0
        EventBus.getDefault().removeAllStickyEvents()
    }

    /**
     * Advances the paused main looper by the given time and runs every task that falls due, such
     * as the 3 s scan or the 1 s refresh.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Compares the drawable resource id that a view's background was created from, so a test
     * checks which image was set rather than pixels.
     */
    private fun Activity.icon(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId

    /**
     * Returns the type of the latest sticky MessageEvent, or null. setUp clears sticky events, so
     * any value seen here was posted during this test.
     */
    private fun lastEvent() = EventBus.getDefault().getStickyEvent(MessageEvent::class.java)?.type

    /**
     * This is the path both check tests share. Tapping check hides the button, shows the tip and
     * starts the radar animation, and after 3 seconds the result layout appears. The activity is
     * returned so the caller can check the result.
     */
    private fun runCheck(): CheckNetActivity {
        val check = Robolectric.buildActivity(CheckNetActivity::class.java).setup().get()
        assertEquals("Check", check.text(R.id.title_tv))
        assertTrue(check.findViewById<ViewGroup>(R.id.bannerAdLayout).getChildAt(0) is AdView)
        check.findViewById<View>(R.id.check_btn).performClick()
        assertEquals(View.GONE, check.findViewById<View>(R.id.check_btn).visibility)
        assertEquals("Checking…", check.text(R.id.tip_tv))
        assertTrue(check.findViewById<View>(R.id.radar_img).animation != null)
        idle(3)
        assertEquals(View.VISIBLE, check.findViewById<View>(R.id.net_state_layout).visibility)
        return check
    }

    @Test
    fun checkShowsSpeedAndSuccessWhenConnected() {
        // Marks the app as connected for the check screen.
        TrafficControler.sFabChecked = true
        FlowUtils.getInstance() // connecting opens the connected screen, which starts measuring
        val check = runCheck()
        // Matches text such as ↓0.00 B/s or ↓1.25 KB/s, where the unit prefix is optional.
        assertTrue(check.text(R.id.net_state_tv_1).matches(Regex("↓[0-9.]+ [KMGT]?B/s")))
        assertEquals(List(3) { R.drawable.ic_net_state_success },
            listOf(R.id.state_img_1, R.id.state_img_2, R.id.state_img_3).map { check.icon(it) })
    }

    @Test
    fun checkShowsFailureWhenDisconnectedOrOffline() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network and the connected flag still false from setUp, the check has two
        // reasons to fail. It shows the R.string.mb_s text and a fail icon in all three slots.
        shadowOf(manager).setActiveNetworkInfo(null)
        val check = runCheck()
        assertEquals(app.getString(R.string.mb_s), check.text(R.id.net_state_tv_1))
        assertEquals(List(3) { R.drawable.ic_net_state_fail },
            listOf(R.id.state_img_1, R.id.state_img_2, R.id.state_img_3).map { check.icon(it) })

        // Asking for more traffic is expected to post the MoreTraffic sticky event and close the
        // check screen.
        check.findViewById<View>(R.id.more_traffic_btn_cn).performClick()
        assertEquals(MessageType.MoreTraffic, lastEvent())
        assertTrue(check.isFinishing)
    }

    @Test
    fun connectedScreenRefreshesEachSecondAndStops() {
        // The third argument makes this a VIP server (Vip = 1), which is why the VIP icon is
        // expected to be visible.
        val intent = Intent(app, ConnectSuccessActivity::class.java).putExtra("vps", server(3, "Germany", 1))
        val controller = Robolectric.buildActivity(ConnectSuccessActivity::class.java, intent).setup()
        val connected = controller.get()
        assertEquals("Germany", connected.text(R.id.server_name_tv))
        assertEquals(View.VISIBLE, connected.findViewById<View>(R.id.vip_icon).visibility)
        assertTrue(connected.findViewById<ViewGroup>(R.id.bannerAdLayout).getChildAt(0) is AdView)
        // The number and the unit sit in two views, so they are joined with a space to compare
        // with the expected text.
        assertEquals("0.00 B", connected.text(R.id.traffic_tv) + " " + connected.text(R.id.traffic_unit_tv))

        // 100 × 1024 × 1024 bytes should show as 100.00 MB after one refresh tick.
        TrafficControler.sCurrEffTraffic = 100L * 1024 * 1024
        idle(1)
        assertEquals("100.00 MB", connected.text(R.id.traffic_tv) + " " + connected.text(R.id.traffic_unit_tv))
        assertTrue(connected.text(R.id.traf_up_tv).startsWith("↑"))
        assertTrue(connected.text(R.id.traf_down_tv).startsWith("↓"))

        connected.findViewById<View>(R.id.check_btn).performClick()
        assertEquals(CheckNetActivity::class.java.name, startedClass(connected))
        // The counter is reset while the screen is stopped. Seeing 0.00 one second after resume
        // shows that the refresh runs again once the screen is back.
        controller.pause().stop()
        TrafficControler.sCurrEffTraffic = 0
        controller.restart().resume()
        idle(1)
        assertEquals("0.00", connected.text(R.id.traffic_tv))
        // Stop is expected to post StopConnect, which the home screen handles, and then close this
        // screen.
        connected.findViewById<View>(R.id.stop_btn).performClick()
        assertEquals(MessageType.StopConnect, lastEvent())
        assertTrue(connected.isFinishing)
    }

    @Test
    fun settingsShowTrafficAndOpenPrivacyAndTheStore() {
        // 3 × 1024³ bytes should show as 3.00 GB.
        TrafficControler.sCurrEffTraffic = 3L * 1024 * 1024 * 1024
        val settings = Robolectric.buildActivity(NewSettingActivity::class.java).setup().get()
        assertEquals("Settings", settings.text(R.id.tv_title))
        assertEquals("3.00 GB", settings.text(R.id.ava_traffic_tv))
        settings.findViewById<View>(R.id.ll_privacy).performClick()
        assertEquals(HtmlActivity::class.java.name, startedClass(settings))

        // Registers a resolver for a view intent, optionally limited to one package, so
        // Robolectric's package manager can find an app that handles it. Without a package, the
        // resolver's package name falls back to "browser".
        fun handled(uri: String, pkg: String?) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg).also {
            shadowOf(app.packageManager).addResolveInfoForIntent(it,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg ?: "browser"; name = "A" } })
        }
        val rate = settings.findViewById<View>(R.id.rate_us)
        // With nothing registered, nothing starts. Once only the web page resolves, the web link
        // opens. Once the store intent also resolves, the store link opens. So the screen tries
        // the store first, then the web, then gives up.
        rate.performClick()
        assertNull(shadowOf(settings).nextStartedActivity)
        val web = handled("https://play.google.com/store/apps/details?id=${app.packageName}", null)
        rate.performClick()
        assertEquals(web.data, shadowOf(settings).nextStartedActivity.data)
        val store = handled("market://details?id=${app.packageName}", "com.android.vending")
        rate.performClick()
        assertEquals(store.data, shadowOf(settings).nextStartedActivity.data)
    }

    @Test
    fun privacyPageShowsTheShippedAgreement() {
        val page = Robolectric.buildActivity(HtmlActivity::class.java).setup().get()
        val url = shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        assertEquals("file:///android_asset/privacy.html", url)
        assertTrue(app.assets.open("privacy.html").reader().readText().contains("Privacy agreement"))
    }

    @Test
    fun trafficNotificationOpensHome() {
        // The notification is expected under id 2 on that channel, and tapping it should open
        // HomeActivity.
        TrafficControler.get().showNotification(app, "Traffic", "100 MB left")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(2)
        assertEquals("RAY_TRAFFIC_CH_ID", notification.channelId)
        assertEquals(HomeActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun toastsShareOneToastAndIgnoreEmptyText() {
        ToastUtils.toast("first")
        val shared = ShadowToast.getLatestToast()
        // Empty text shows no toast, so the latest toast still says first. The text and
        // resource-id variants are expected to reuse one Toast object.
        ToastUtils.toast("")
        assertEquals("first", ShadowToast.getTextOfLatestToast())
        ToastUtils.toast(R.string.connect)
        assertEquals("Connect", ShadowToast.getTextOfLatestToast())
        assertTrue(shared === ShadowToast.getLatestToast())
    }

    @Test
    fun flowFormatStepsUnitsBy1024() {
        // Units step every 1024 bytes and values keep two decimals. 1023 stays in B, 1024 becomes
        // 1.00 KB, and 1.5 × 1024³ becomes 1.50 GB. TB is the largest unit, so 2048 × 1024⁴ stays
        // as 2048.00 TB.
        assertArrayEquals(arrayOf("0.00", "B"), FlowUtils.getFlowFormat2(0))
        assertArrayEquals(arrayOf("1023.00", "B"), FlowUtils.getFlowFormat2(1023))
        assertArrayEquals(arrayOf("1.00", "KB"), FlowUtils.getFlowFormat2(1024))
        assertArrayEquals(arrayOf("1.50", "GB"), FlowUtils.getFlowFormat2(3L * 512 * 1024 * 1024))
        assertArrayEquals(arrayOf("2048.00", "TB"), FlowUtils.getFlowFormat2(2048L shl 40))
    }
}
