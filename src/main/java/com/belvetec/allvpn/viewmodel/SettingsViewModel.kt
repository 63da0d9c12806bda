/*
 * A ViewModel that watches the default shared preferences and regenerates the stored V2Ray
 * configuration when a routing, DNS, sniffing or proxy-sharing key changes. Observation starts
 * only when startListenPreferenceChange is called, and onCleared removes this same listener
 * instance. Regeneration runs in a background coroutine for the config at
 * AngConfigManager.configs.index.
 */
package com.belvetec.allvpn.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager

import com.belvetec.allvpn.util.AngConfigManager

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application),
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The constructor does not register, so changes made before this call are never observed.
     */
    fun startListenPreferenceChange() {
        PreferenceManager.getDefaultSharedPreferences(getApplication())
                .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCleared() {
        PreferenceManager.getDefaultSharedPreferences(getApplication())
                .unregisterOnSharedPreferenceChangeListener(this)

        Log.i("com.belvetec.allvpn", "Settings ViewModel is cleared")

        super.onCleared()
    }

    /**
     * A null key or any key not listed below matches no branch, so nothing is regenerated.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        Log.d("com.belvetec.allvpn", "Observe settings changed: $key")
        // Regenerate the stored config when a routing, DNS or sharing setting changes
        when (key) {
            "pref_routing_mode",
            "pref_routing_domain_strategy",
            "pref_local_dns_enabled",
            "pref_remote_dns",
            "pref_domestic_dns",
            "pref_v2ray_routing_agent",
            "pref_v2ray_routing_direct",
            "pref_v2ray_routing_blocked",
            "pref_sniffing_enabled",
            "pref_proxy_sharing_enabled" -> {
                // GlobalScope is not tied to this ViewModel, so clearing it does not cancel a
                // regeneration that has already started.
                GlobalScope.launch {
                    val ret = AngConfigManager.genStoreV2rayConfig(AngConfigManager.configs.index)
                    // A failed generation is only logged at debug level, with no retry.
                    if (!ret) {
                        Log.d("com.belvetec.allvpn", "$key changed but generate full configuration failed!")
                    }
                }
            }
        }
    }
}
