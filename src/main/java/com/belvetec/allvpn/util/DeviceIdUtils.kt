/*
 * Answers one connectivity question from ConnectivityManager's active network; having no active
 * network counts as offline.
 */
package com.belvetec.allvpn.util

import android.content.Context
import android.net.ConnectivityManager

object DeviceIdUtils {
    /** True when the device has a connected network. */
    fun checkNet(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
