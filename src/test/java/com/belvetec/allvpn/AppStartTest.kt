package com.belvetec.allvpn

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.belvetec.allvpn.ui.HomeActivity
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        val toHome = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, toHome.component!!.className)
        assertNull(shadowOf(splash).nextStartedActivity)

        val home = Robolectric.buildActivity(HomeActivity::class.java, toHome).setup().get()
        println("Home shows: server \"" + home.findViewById<TextView>(R.id.tv_server).text +
            "\", button \"" + home.findViewById<TextView>(R.id.btn_connect).text +
            "\", machine " + Constant.sMachineCode + ", backend " + Constant.HTTP_URL)
    }
}
