/*
 * Measures device-wide transfer rates by sampling the TrafficStats totals. Each read of speedUp or
 * speedDown may take a new sample, and both values always come from the same sample. One shared
 * instance holds the last totals and time, so callers should go through getInstance.
 */
package com.belvetec.allvpn.util

import android.net.TrafficStats
import android.os.SystemClock
import java.util.Locale

/** The device's upload and download speeds, measured from TrafficStats. */
class FlowUtils private constructor() {
    private var lastTx = TrafficStats.getTotalTxBytes()
    private var lastRx = TrafficStats.getTotalRxBytes()
    private var lastTime = SystemClock.elapsedRealtime()
    private var up: String? = null
    private var down: String? = null

    /** Null until a second has passed since the first use. */
    val speedUp: String?
        get() {
            measure()
            return up
        }

    val speedDown: String?
        get() {
            measure()
            return down
        }

    /** Takes a new sample once a second or more has passed since the last one. */
    private fun measure() {
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - lastTime
        // Reads less than a second apart return the previous strings unchanged.
        if (elapsed < 1000) return
        val tx = TrafficStats.getTotalTxBytes()
        val rx = TrafficStats.getTotalRxBytes()
        up = speed(tx - lastTx, elapsed)
        down = speed(rx - lastRx, elapsed)
        lastTx = tx
        lastRx = rx
        lastTime = now
    }

    /**
     * For example, 2048 bytes over 2000 ms gives 2048 * 1000 / 2000 = 1024 bytes per second, shown
     * as "1.00 KB/s".
     */
    private fun speed(bytes: Long, millis: Long): String =
        getFlowFormat2(bytes * 1000 / millis).joinToString(" ") + "/s"

    companion object {
        private var instance: FlowUtils? = null

        @Synchronized
        fun getInstance(): FlowUtils {
            if (instance == null) instance = FlowUtils()
            return instance!!
        }

        /** Bytes as [amount, unit] in steps of 1024, e.g. 104857600 gives ["100.00", "MB"]. */
        fun getFlowFormat2(bytes: Long): Array<String> {
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            var amount = bytes.toDouble()
            var unit = 0
            // The loop stops at TB, so larger amounts stay in TB with a value above 1024.
            while (amount >= 1024 && unit < units.size - 1) {
                amount /= 1024
                unit++
            }
            return arrayOf(String.format(Locale.US, "%.2f", amount), units[unit])
        }
    }
}
