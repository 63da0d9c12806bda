/*
 * A server entry that is Serializable, so screens can pass it in Intent extras.
 */
package com.belvetec.allvpn.dto

import java.io.Serializable

/** One server of Vpn/GetVps; the field names are the server's JSON names. Vip is 1 for a VIP server. */
class VPNBean : Serializable {
    var ID: Int = 0
    var IP: String? = null
    var Location: String? = null
    var Vip: Int = 0
}
