/*
 * Robolectric tests for the routing settings screen and the v2ray config built from its
 * preferences. The screen stores each tab's domain list under its own preference key, and the
 * config in PREF_CURR_CONFIG is rebuilt from those preferences and the active server. The config
 * is rebuilt off the test's thread, so tests wait with idleUntil before reading it through the
 * JSON helpers. setUp empties the shared server list and preferences so every test starts with no
 * active server and no stored config.
 */
package com.belvetec.allvpn.ui

import android.widget.EditText
import androidx.appcompat.app.ActionBar
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.belvetec.allvpn.AngApplication
import com.belvetec.allvpn.R
import com.belvetec.allvpn.idleUntil
import com.belvetec.allvpn.util.AngConfigManager
import com.belvetec.allvpn.viewmodel.SettingsViewModel
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    /**
     * Only configRulesFollowEachSetting sets this; it keeps the view model started there for the
     * rest of that test.
     */
    private var model: SettingsViewModel? = null
    /**
     * Fetched on each access, so reads and writes go to the same default preferences the app uses.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(AngApplication.instance)

    @Before
    fun setUp() {
        // AngConfigManager.configs lives for the whole process, so the server list and index are
        // reset here or another test's server would leak in. With an empty list and index -1,
        // genStoreV2rayConfig has no server to build from, as the second test expects.
        AngConfigManager.configs.vmess.clear()
        AngConfigManager.configs.index = -1
        // commit rather than apply, so the clear is finished before the test body reads the
        // preferences.
        prefs.edit().clear().commit()
    }

    /**
     * Throws on the !! when no config is stored, so callers read it only after a wait or a check
     * has shown it exists.
     */
    private fun config() = JSONObject(prefs.getString(AngConfigManager.PREF_CURR_CONFIG, null)!!)

    /** The config's rules as outbound tag to domains. */
    private fun rules(config: JSONObject): Map<String, List<String>> {
        val rules = config.getJSONObject("routing").getJSONArray("rules")
        // Keyed by outboundTag, so two rules with the same tag would keep only the last. For
        // example, a rule with tag direct and domains example.com and example.org gives direct
        // mapped to both names.
        return (0 until rules.length()).map { rules.getJSONObject(it) }.associate { rule ->
            val domains = rule.getJSONArray("domain")
            rule.getString("outboundTag") to (0 until domains.length()).map { domains.getString(it) }
        }
    }

    /**
     * Reads only the first inbound, which is where the tests expect the sharing setting to show.
     */
    private fun listen(config: JSONObject) = config.getJSONArray("inbounds").getJSONObject(0).getString("listen")

    @Test
    fun tabsStoreTheirRulesAndTheConfigFollows() {
        AngConfigManager.setActiveServer(server(2, "Japan"))
        val controller = Robolectric.buildActivity(RoutingSettingsActivity::class.java).setup()
        val screen = controller.get()
        assertEquals("Routing settings", screen.title)
        // Parsed as (displayOptions and flag) != 0, so this checks that the Up arrow flag is set.
        assertTrue(screen.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val tabs = screen.findViewById<TabLayout>(R.id.tablayout)
        assertEquals(listOf("Agent", "Direct", "Blocked"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        val pager = screen.findViewById<ViewPager>(R.id.viewpager)
        // ViewPager keeps only one page either side of the current one, so the page is made
        // current first to make sure its fragment exists. The fragment is then found by its key
        // argument rather than by its position.
        fun edit(page: Int, rules: String) {
            pager.currentItem = page
            val key = listOf("agent", "direct", "blocked")[page]
            screen.supportFragmentManager.fragments
                .first { it.requireArguments().getString("key") == "pref_v2ray_routing_$key" }
                .requireView().let { (it as EditText).setText(rules) }
        }
        edit(1, "example.com\nexample.org")
        edit(2, "ads.example")
        // The texts are only checked after pause, so the screen is expected to save them when it
        // pauses. The direct tab's newline-separated text is stored as typed.
        controller.pause()
        assertEquals("example.com\nexample.org", prefs.getString("pref_v2ray_routing_direct", null))

        // Each tab maps to its own outbound tag: direct to direct, blocked to block, and agent to
        // proxy in the next test. Waiting for the block rule means both edits have reached the
        // config.
        idleUntil { prefs.contains(AngConfigManager.PREF_CURR_CONFIG) && rules(config()).containsKey("block") }
        assertEquals(mapOf("direct" to listOf("example.com", "example.org"), "block" to listOf("ads.example")),
            rules(config()))
        assertTrue(config().toString().contains("192.0.2.2"))

        // Tapping the Up arrow is expected to close the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun configRulesFollowEachSetting() {
        // The view model must be listening before the preferences change, or nothing would rebuild
        // the config.
        model = SettingsViewModel(AngApplication.instance).apply { startListenPreferenceChange() }
        prefs.edit().putBoolean("pref_proxy_sharing_enabled", true).commit()
        // The wait gives the listener time to react; with no active server, nothing is generated
        // and nothing is stored.
        Thread.sleep(300)
        assertFalse(AngConfigManager.genStoreV2rayConfig(AngConfigManager.configs.index))
        assertNull(prefs.getString(AngConfigManager.PREF_CURR_CONFIG, null))

        AngConfigManager.setActiveServer(server(4, "Singapore"))
        // Commas also separate entries, and spaces and empty entries are dropped. " a.example ,,
        // b.example " becomes the two names checked below.
        prefs.edit().putString("pref_v2ray_routing_agent", " a.example ,, b.example ").commit()
        idleUntil { prefs.contains(AngConfigManager.PREF_CURR_CONFIG) }
        assertEquals(mapOf("proxy" to listOf("a.example", "b.example")), rules(config()))
        assertEquals("0.0.0.0", listen(config()))

        prefs.edit().putBoolean("pref_proxy_sharing_enabled", false)
            .putString("pref_routing_domain_strategy", "AsIs").putBoolean("pref_sniffing_enabled", false).commit()
        idleUntil { listen(config()) == "127.0.0.1" }
        // Now that a server is active, a direct call also succeeds. The domain strategy and
        // sniffing preferences are copied into the config as they are.
        assertTrue(AngConfigManager.genStoreV2rayConfig(AngConfigManager.configs.index))
        assertEquals("AsIs", config().getJSONObject("routing").getString("domainStrategy"))
        assertFalse(config().getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("enabled"))
    }
}
