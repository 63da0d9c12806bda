/*
 * Walks through the app's start in Robolectric against the stub backend. It builds whichever
 * activity the manifest marks as launcher, taps the enter button, lets six seconds of main-looper
 * time pass and checks that exactly one activity, HomeActivity, was started. It then opens Home
 * from that intent, prints what Home shows, opens the server list and waits for its adapter to
 * fill.
 */
package com.belvetec.allvpn

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.allvpn.adapter.VPNAdapter
import com.belvetec.allvpn.ui.HomeActivity
import com.belvetec.allvpn.ui.ServerListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's start: the manifest's launcher activity, through the agreement and loading, to Home. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherReachesHome() {
        StubBackend.use()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()

        splash.findViewById<TextView>(R.id.tv_enter).performClick()
        // idleFor moves the looper's clock forward and runs posted delays of up to six seconds
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        val toHome = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, toHome.component!!.className)
        // A second started activity would mean the start path launched more than Home.
        assertNull(shadowOf(splash).nextStartedActivity)

        val home = Robolectric.buildActivity(HomeActivity::class.java, toHome).setup().get()
        println("Home shows: server \"" + home.findViewById<TextView>(R.id.tv_server).text +
            "\", button \"" + home.findViewById<TextView>(R.id.btn_connect).text +
            "\", machine " + Constant.sMachineCode + ", backend " + Constant.HTTP_URL)

        home.findViewById<View>(R.id.ll_server).performClick()
        val list = Robolectric.buildActivity(ServerListActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val servers = list.get().findViewById<RecyclerView>(R.id.recycler_view).adapter as VPNAdapter
        // The list's rows arrive from the network off the main thread, so the test polls until the
        // adapter has items.
        idleUntil { servers.itemCount > 0 }
        println("Server list: " + servers.list.joinToString { it.Location + " " + it.IP + " Vip=" + it.Vip })
    }
}
