/*
 * Sends one HTTP call built by a subclass, decrypts the reply with AESCipher and hands the outcome
 * to an IRequestCallBack on the Activity's UI thread. A subclass supplies request(); a caller sets
 * the callback with requestCallBack and then calls commit, which enqueues the call on the client
 * built in init. The reply either goes whole to success (dataResource) or is read for isSuccess,
 * msg and dtData, and an IRequestCall2Back also gets the Token from dtData. The context must be an
 * Activity, since every callback path casts it to one.
 */
package com.belvetec.allvpn.network

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.belvetec.allvpn.util.AESCipher
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

abstract class BaseRequest(
    var context: Context
) {
    var iRequestCallBack: IRequestCallBack? = null

    /**
     * Timeouts are set on this builder in init; changing it later does not affect client, which is
     * built from it once there.
     */
    var builder: OkHttpClient.Builder = OkHttpClient().newBuilder()

    var client: OkHttpClient

    var methodName: String = ""

    var requestType: String = POST

    /**
     * The same key decrypts replies here and, in FormRequest, encrypts the outgoing form data.
     */
    var key: String = "YOUR_AES_KEY"

    var dataResource: Boolean = false

    init {
        // A timeout reaches onFailure as an IOException.
        builder.connectTimeout(45L, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        client = builder.build()
    }

    /**
     * Returns at once; the reply is handled later on an OkHttp thread, and every callback is
     * posted back to the UI thread.
     */
    fun commit() {
        client.newCall(request()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    // When the Activity is finishing or no callback is set, nothing is reported;
                    // otherwise failure(-1, "") is reported.
                    if (!(context as Activity).isFinishing) {
                        if (iRequestCallBack != null) {
                            (context as Activity).runOnUiThread {
                                iRequestCallBack?.failure(-1, "")
                            }
                        }
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    if ((context as Activity).isFinishing) {
                        response.close()
                        return
                    }

                    // string() reads the body fully and closes it; a missing body gives null,
                    // which is passed on to decrypt.
                    val resultString: String? = response.body?.string()
                    var jo: JSONObject

                    val result: String? = AESCipher.decrypt(key, resultString)

                    // The decrypted payload may carry the auth token, so only its size is logged
                    Log.i("===", "===result===" + (result?.length ?: 0))

                    // With dataResource set, the whole decrypted body goes to success() and the
                    // isSuccess and msg checks are skipped; a body that is not JSON is a failure.
                    if (dataResource) {
                        val whole = try { JSONObject(result!!) } catch (e: Exception) { null }
                        (context as Activity).runOnUiThread {
                            if (whole != null) iRequestCallBack?.success(whole)
                            else iRequestCallBack?.failure(-1, "Data interface exception")
                        }
                        return
                    }

                    var msg = ""
                    var isSuccess = false
                    // An empty or null result gives failure code 200 with an empty message, unlike
                    // the -1 of the other failures.
                    if (TextUtils.isEmpty(result)) {
                        (context as Activity).runOnUiThread {
                            iRequestCallBack?.failure(200, "")
                        }
                        return
                    }
                    try {
                        jo = JSONObject(result!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        (context as Activity).runOnUiThread {
                            iRequestCallBack?.failure(-1, "Data interface exception")
                        }
                        return
                    }
                    // A missing or null isSuccess counts as false; e.g.
                    // {"isSuccess":true,"dtData":"{\"Token\":\"t\"}"} leads to success and then
                    // getToken("t").
                    isSuccess =
                        if (!jo.isNull("isSuccess")) jo.getBoolean("isSuccess") else false
                    if (isSuccess) {
                        var data: String = ""
                        // Without dtData, data stays empty, JSONObject("") throws below, and
                        // getToken is skipped.
                        if (!jo.isNull("dtData")) data = jo.getString("dtData")
                        (context as Activity).runOnUiThread {
                            iRequestCallBack?.let {
                                it.success(jo)
                                // success(jo) runs first; then, for IRequestCall2Back, dtData is
                                // parsed as JSON and its Token field goes to getToken; without one
                                // getToken is not called.
                                if (it is IRequestCall2Back) {
                                    try {
                                        val joa = JSONObject(data)
                                        val token = joa.getString("Token")
                                        it.getToken(token)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    } else {
                        // A missing msg leaves it empty; this branch reports failure with code -1.
                        if (!jo.isNull("msg")) msg = jo.getString("msg")
                        (context as Activity).runOnUiThread {
                            iRequestCallBack?.failure(-1, msg)
                        }
                    }
                }
            })
    }

    //request
    abstract fun request(): Request

    /**
     * Returns this for chaining, e.g. request.requestCallBack(cb).commit().
     */
    fun requestCallBack(callBack: IRequestCallBack): BaseRequest {
        iRequestCallBack = callBack
        return this
    }

    companion object {
        const val GET: String = "get"
        const val POST: String = "post"
    }
}
