/*
 * Keeps an in-memory list of servers that have been connected to and turns the selected one into a
 * V2Ray JSON config. setActiveServer must run before genStoreV2rayConfig, because only it adds
 * servers to configs and moves configs.index. The builder then reads the proxy, sniffing, routing
 * and DNS choices from the default preferences and writes the finished JSON back there under
 * PREF_CURR_CONFIG. Both methods are synchronized on the object, so the list and the index change
 * together.
 */
package com.belvetec.allvpn.util

import androidx.preference.PreferenceManager
import com.belvetec.allvpn.AngApplication
import com.belvetec.allvpn.dto.VPNBean
import org.json.JSONArray
import org.json.JSONObject

/** The servers taken for connecting, and the V2Ray configuration built for the selected one. */
object AngConfigManager {
    const val PREF_CURR_CONFIG = "pref_v2ray_config"

    class AngConfig {
        /** The selected server's position in vmess; -1 while none is selected. */
        var index = -1
        val vmess = ArrayList<VPNBean>()
    }

    val configs = AngConfig()

    /** Makes server the selected config, taking it into configs when it is new. */
    @Synchronized
    fun setActiveServer(server: VPNBean) {
        // Servers are matched by ID alone, so a later object with a known ID is not stored, and
        // the earlier one, with its own IP and Location, stays in use.
        var index = configs.vmess.indexOfFirst { it.ID == server.ID }
        if (index < 0) {
            configs.vmess.add(server)
            index = configs.vmess.size - 1
        }
        configs.index = index
    }

    /**
     * Builds the V2Ray JSON of the server at index from the settings and stores it under
     * PREF_CURR_CONFIG in the default preferences; false when no server is there.
     */
    @Synchronized
    fun genStoreV2rayConfig(index: Int): Boolean {
        // An index of -1, or one past the end, gives null here, so nothing is stored.
        val server = configs.vmess.getOrNull(index) ?: return false
        val prefs = PreferenceManager.getDefaultSharedPreferences(AngApplication.instance)

        val inbound = JSONObject()
            .put("tag", "socks")
            .put("port", 10808)
            .put("listen", if (prefs.getBoolean("pref_proxy_sharing_enabled", false)) "0.0.0.0" else "127.0.0.1")
            .put("protocol", "socks")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            .put("sniffing", JSONObject()
                .put("enabled", prefs.getBoolean("pref_sniffing_enabled", true))
                .put("destOverride", JSONArray().put("http").put("tls")))

        // The server list gives no port, so the usual TLS port is assumed.
        val vnext = JSONObject().put("address", server.IP).put("port", 443)
        val outbounds = JSONArray()
            .put(JSONObject().put("tag", "proxy").put("protocol", "vmess")
                .put("settings", JSONObject().put("vnext", JSONArray().put(vnext))))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))

        val rules = JSONArray()
        // Each key that holds any entries becomes one field rule, in the order proxy, direct,
        // block; for example "a.com, b.com" under the agent key gives a proxy rule with the
        // domains a.com and b.com.
        for ((key, outboundTag) in listOf(
            "pref_v2ray_routing_agent" to "proxy",
            "pref_v2ray_routing_direct" to "direct",
            "pref_v2ray_routing_blocked" to "block")) {
            val domains = splitList(prefs.getString(key, ""))
            if (domains.isNotEmpty()) {
                rules.put(JSONObject().put("type", "field").put("outboundTag", outboundTag)
                    .put("domain", JSONArray(domains)))
            }
        }
        val routing = JSONObject()
            .put("domainStrategy", prefs.getString("pref_routing_domain_strategy", "IPIfNonMatch"))
            .put("rules", rules)

        val dnsServers = JSONArray(splitList(prefs.getString("pref_remote_dns", "8.8.8.8")))
        if (prefs.getBoolean("pref_local_dns_enabled", false)) {
            splitList(prefs.getString("pref_domestic_dns", "")).forEach { dnsServers.put(it) }
        }

        val config = JSONObject()
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", outbounds)
            .put("routing", routing)
            .put("dns", JSONObject().put("servers", dnsServers))
            .put("remarks", server.Location)
        // apply writes in the background, so later reads in this process see the config at once
        // but it reaches disk later.
        prefs.edit().putString(PREF_CURR_CONFIG, config.toString()).apply()
        return true
    }

    /** Entries separated by commas or line breaks, trimmed, empty ones dropped. */
    private fun splitList(text: String?): List<String> =
        text.orEmpty().split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
}
