/*
 * Robolectric tests for ServerListActivity and VPNListActivity. Both screens fill their lists with
 * servers fetched after setUp calls StubBackend.use(), and mark the server passed in as "vps" as
 * selected. A chosen server is returned as the "vpn" extra with RESULT_OK as the screen finishes.
 * setUp also clears sticky events and fixes TrafficControler.sCurrCoins at 120, so each test
 * starts from the same static state. The rows helper waits for the fetched list and lays it out so
 * every row can be inspected.
 */
package com.belvetec.allvpn.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.allvpn.AngApplication
import com.belvetec.allvpn.Constant
import com.belvetec.allvpn.R
import com.belvetec.allvpn.StubBackend
import com.belvetec.allvpn.adapter.VPNAdapter
import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.dto.VPNBean
import com.belvetec.allvpn.idleUntil
import com.belvetec.allvpn.ui.traffic.TrafficControler
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerListTest {

    @Before
    fun setUp() {
        // Called before any activity opens, because the rows expected below depend on the backend
        // it selects.
        StubBackend.use()
        EventBus.getDefault().removeAllStickyEvents()
        TrafficControler.sCurrCoins = 120
    }

    /**
     * The extras lambda runs on the intent before the activity is built. setup() takes the
     * activity through create, start and resume.
     */
    private fun <T : Activity> open(type: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(type, Intent(AngApplication.instance, type).apply(extras)).setup().get()

    /** The list's rows once the servers are there, laid out at full height. */
    private fun rows(activity: Activity, count: Int = 6): List<VPNAdapter.ViewHolder> {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until the fetch has filled the adapter with count rows, which is 6 by default.
        idleUntil { recycler.adapter!!.itemCount == count }
        // A tall, exact size is measured and laid out so all rows get view holders. Without
        // layout, findViewHolderForAdapterPosition returns null and the cast would fail.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 5000)
        return (0 until count).map { recycler.findViewHolderForAdapterPosition(it) as VPNAdapter.ViewHolder }
    }

    /**
     * Fails unless the screen finished with RESULT_OK and a VPNBean under "vpn".
     */
    private fun returned(activity: Activity): VPNBean {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getSerializableExtra("vpn") as VPNBean
    }

    @Test
    fun serverListShowsTheBackendsServersAndReturnsTheTappedOne() {
        val activity = open(ServerListActivity::class.java) { putExtra("vps", server(4, "Singapore")) }
        assertEquals("Servers", activity.findViewById<TextView>(R.id.title_tv).text)
        // Shows the header text as displayed, including its double space.
        assertEquals("Vip connection  2", activity.findViewById<TextView>(R.id.vip_server).text)
        val rows = rows(activity)
        assertEquals("United States", rows[0].tvLoc.text)
        assertEquals("192.0.2.10", rows[0].tvIp.text)
        assertEquals(View.VISIBLE, rows[0].vipIcon.visibility)
        assertEquals(View.GONE, rows[3].vipIcon.visibility)
        // Only the fourth row is selected, because it matches the server passed in: id 4,
        // Singapore.
        assertEquals(listOf(false, false, false, true, false, false), rows.map { it.clRoot.isSelected })

        rows[3].clRoot.performClick()
        assertEquals("Singapore", returned(activity).Location)
    }

    @Test
    fun vipAndSmartPickTheirKindFromTheFetchedServers() {
        val activity = open(ServerListActivity::class.java)
        rows(activity)
        // The picks are repeated so that a choice that varies between calls would still be caught.
        // The VIP pick must always have Vip 1, and the smart pick Vip 0.
        repeat(20) {
            assertEquals(1, activity.chooseVpn(true)!!.Vip)
            assertEquals(0, activity.chooseVpn(false)!!.Vip)
        }
        activity.findViewById<View>(R.id.vip_server_btn).performClick()
        assertEquals(1, returned(activity).Vip)
    }

    @Test
    fun withNoVipServerTheVipButtonStays() {
        // A server list passed as "vpsList" is used instead of a fetch. With only a non-VIP
        // server, the VIP button does nothing and the screen stays open.
        val activity = open(ServerListActivity::class.java) { putExtra("vpsList", arrayListOf(server(7, "Spain"))) }
        activity.findViewById<View>(R.id.vip_server_btn).performClick()
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.normal_server_btn).performClick()
        assertEquals("Spain", returned(activity).Location)
    }

    @Test
    fun moreTrafficPostsTheEventAndCloses() {
        val activity = open(ServerListActivity::class.java) { putExtra("vpsList", arrayListOf(server(7, "Spain"))) }
        activity.findViewById<View>(R.id.more_traffic_btn_sl).performClick()
        assertEquals(MessageType.MoreTraffic, EventBus.getDefault().getStickyEvent(MessageEvent::class.java).type)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailedFetchToastsTheServersMessage() {
        val code = Constant.sMachineCode
        // An empty machine code makes the fetch fail, and the backend's message is expected as a
        // toast. The static value is restored in finally so later tests still have a code.
        Constant.sMachineCode = ""
        try {
            open(ServerListActivity::class.java)
            idleUntil { ShadowToast.getTextOfLatestToast() == "missing machinecode" }
        } finally {
            Constant.sMachineCode = code
        }
    }

    @Test
    fun vpnListFetchesByGetAndReturnsTheTappedServer() {
        val activity = open(VPNListActivity::class.java) { putExtra("vps", server(2, "Japan")) }
        val rows = rows(activity)
        // Server id 2 sits at index 1, so that row is selected. Tapping the sixth row returns
        // Canada.
        assertTrue(rows[1].clRoot.isSelected)
        rows[5].clRoot.performClick()
        assertEquals("Canada", returned(activity).Location)

        val other = open(VPNListActivity::class.java)
        // Tapping back is expected to close the screen without a result.
        other.findViewById<View>(R.id.img_back).performClick()
        assertTrue(other.isFinishing)
    }
}
