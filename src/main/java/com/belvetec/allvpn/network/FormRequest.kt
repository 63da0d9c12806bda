/*
 * Builds the Request that BaseRequest.commit sends. For POST, jsonParam is turned into a
 * single-quoted JSON-like string, encrypted with the shared key and posted as the single form
 * field data to Constant.HTTP_URL plus methodName; any other requestType sends a GET to path. Both
 * carry a Bearer Authorization header from LoginBlock.getToken().
 */
package com.belvetec.allvpn.network

import android.content.Context
import android.util.Log
import com.belvetec.allvpn.Constant
import com.belvetec.allvpn.block.LoginBlock
import com.belvetec.allvpn.util.AESCipher
import okhttp3.FormBody
import okhttp3.Request

class FormRequest(context: Context) : BaseRequest(context) {

    private var jsonParam: HashMap<String, Any?> = HashMap()

    /**
     * Only the GET branch reads it, and it must be set before then or lateinit throws.
     */
    lateinit var path: String

    override fun request(): Request {
        // Any requestType other than POST, GET included, takes the else branch.
        if (POST == requestType) {
            Log.i("FormRequest", "==request==" + Constant.HTTP_URL + methodName)
            var requestBuilder = Request.Builder()
            Log.i("FormRequest", "==body==" + hashMapToJson(jsonParam))
            val builder = FormBody.Builder()
            var dataString = hashMapToJson(jsonParam)
            var params = AESCipher.encrypt(key, dataString)
            builder.add("data",params)
            requestBuilder.addHeader("Authorization", "Bearer " + LoginBlock.getToken())
            return requestBuilder.url(Constant.HTTP_URL + methodName)
                    .post(builder.build())
                    .build()
        } else {
            println(path)
            return Request.Builder().addHeader("Authorization", "Bearer " + LoginBlock.getToken())
                    .url(path)
                    .get().build()
        }
    }


    /**
     * Replaces the map rather than merging and keeps it by reference, so later changes to it show
     * up in the next request().
     */
    fun setJsonParam(param: HashMap<String, Any?>): FormRequest {
        jsonParam = param
        return this
    }

    /**
     * Quotes keys and values with single quotes and uses toString on values, e.g. {a=1, b=null}
     * gives {'a':'1','b':'null'}, in HashMap order. A ' or \ in a value is escaped with \.
     */
    fun hashMapToJson(map: HashMap<String, Any?>): String {
        var string = "{"
        for (hashMap in map.entries) {
            string += "'" + (hashMap.key) + "':"
            string += "'" + (hashMap.value).toString().replace("\\", "\\\\").replace("'", "\\'") + "',"
        }
        // Cuts off the trailing comma; an empty map has none, so the result is {}.
        var i = string.lastIndexOf(",")
        if (i >= 0) string = string.substring(0, i)
        string += "}"
        return string
    }
}
