/*
 * BaseRequest.commit reports outcomes here on the UI thread: parsed JSON, or a code and message.
 */
package com.belvetec.allvpn.network

import org.json.JSONException
import org.json.JSONObject

interface IRequestCallBack {
    fun failure(code: Int, msg: String)

    @Throws(JSONException::class)
    fun success(result: JSONObject)
}
