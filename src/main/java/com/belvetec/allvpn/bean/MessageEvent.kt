/*
 * Messages passed over EventBus: a type, plus a map of values that chained put calls fill in.
 */
package com.belvetec.allvpn.bean

enum class MessageType {
    MoreTraffic, StopConnect, RefCoinCount, PlayGameAward
}

/** An EventBus message of one type, with values put under keys; put(value) uses the key "value". */
class MessageEvent(val type: MessageType) {
    private val values = HashMap<String, Any?>()

    fun put(value: Any?): MessageEvent = put("value", value)

    fun put(key: String, value: Any?): MessageEvent {
        values[key] = value
        return this
    }

    /**
     * A missing key, or a value that is not an Int, reads as 0.
     */
    fun getInt(key: String): Int = values[key] as? Int ?: 0
}
