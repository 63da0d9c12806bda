/*
 * Exercises FormRequest end to end under Robolectric. The default endpoint is the stub backend,
 * and serve swaps in a local HttpServer that answers every path with a fixed body, encrypted as
 * AESCipher does it. Each request reports through a callback that puts either the JSONObject or a
 * (code, msg) pair into result, and idleUntil waits for it. tearDown stops any local server, so
 * the next test starts without it.
 */
package com.belvetec.allvpn.network

import android.app.Activity
import com.belvetec.allvpn.Constant
import com.belvetec.allvpn.StubBackend
import com.belvetec.allvpn.idleUntil
import com.belvetec.allvpn.util.AESCipher
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ServerSocket

/** FormRequest and BaseRequest as the screens use them, against the stub backend or a reply served here. */
@RunWith(RobolectricTestRunner::class)
class RequestTest {
    private lateinit var activity: Activity
    private var server: HttpServer? = null
    /**
     * Reset to null before each request, so idleUntil waits for that request's answer instead of
     * the previous one.
     */
    private var result: Any? = null

    private val callback = object : IRequestCallBack {
        override fun success(result: JSONObject) { this@RequestTest.result = result }
        override fun failure(code: Int, msg: String) { result = code to msg }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StubBackend.use()
    }

    @After
    fun tearDown() {
        server?.stop(0)
    }

    /** Serves body (encrypted unless null) to every request, as the backend's reply. */
    private fun serve(plain: String?, raw: String = "") {
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = (plain?.let { AESCipher.encrypt("YOUR_AES_KEY", it) } ?: raw).toByteArray()
                ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // Every later request in the test goes to this server until HTTP_URL is changed again.
        Constant.HTTP_URL = "http://localhost:${server!!.address.port}/"
    }

    private fun post(method: String, params: HashMap<String, Any?>, back: IRequestCallBack = callback): Any? {
        val request = FormRequest(activity)
        request.methodName = method
        request.setJsonParam(params).requestCallBack(back).commit()
        idleUntil { result != null }
        return result
    }

    @Test
    fun postAndGetReachTheBackendAndComeBackDecrypted() {
        val posted = post("Vpn/GetVps", hashMapOf("machinecode" to "request-test")) as JSONObject
        assertEquals(6, JSONArray(posted.getString("dtData")).length())
        // Checks that hashMapToJson keeps an apostrophe in a value intact.
        assertEquals("it's", JSONObject(FormRequest(activity).hashMapToJson(hashMapOf("a" to "it's"))).getString("a"))

        result = null
        val request = FormRequest(activity)
        // A GET carries its parameters in the path itself.
        request.path = Constant.HTTP_URL + "Vpn/GetVps?machinecode=3&version=1&apptype=3"
        request.requestType = BaseRequest.GET
        request.requestCallBack(callback).commit()
        idleUntil { result != null }
        assertEquals(6, JSONArray((result as JSONObject).getString("dtData")).length())
    }

    @Test
    fun failuresCarryTheirCodes() {
        assertEquals(-1 to "missing machinecode", post("Vpn/GetVps", hashMapOf()))

        serve(null)
        result = null
        // An empty body in a 200 reply fails with the status code and an empty message.
        assertEquals(200 to "", post("Vpn/GetVps", hashMapOf()))

        server!!.stop(0)
        serve("not json")
        result = null
        // A body that decrypts to text that is not JSON reports the generic interface error with
        // -1.
        assertEquals(-1 to "Data interface exception", post("Vpn/GetVps", hashMapOf()))

        server!!.stop(0)
        // A port taken from a socket that was just closed has no listener, so the connection fails
        // with -1 and an empty message.
        Constant.HTTP_URL = "http://localhost:${ServerSocket(0).use { it.localPort }}/"
        result = null
        assertEquals(-1 to "", post("Vpn/GetVps", hashMapOf()))
    }

    @Test
    fun call2BackGetsTheTokenAfterSuccess() {
        serve("""{"isSuccess":true,"msg":"","dtData":"{\"Token\":\"t-42\"}"}""")
        val tokens = ArrayList<String>()
        post("Login", hashMapOf(), object : IRequestCall2Back {
            override fun success(result: JSONObject) { this@RequestTest.result = result }
            override fun failure(code: Int, msg: String) {}
            override fun getToken(token: String) { tokens.add(token) }
        })
        // IRequestCall2Back also receives the Token inside dtData once the reply succeeds.
        assertEquals(listOf("t-42"), tokens)
    }

    @Test
    fun dataResourceGetsTheWholeBody() {
        serve("""{"isSuccess":false,"whole":1}""")
        val request = FormRequest(activity)
        // With dataResource set, the whole decrypted body goes to success even when isSuccess is
        // false.
        request.dataResource = true
        request.requestCallBack(callback).commit()
        idleUntil { result != null }
        assertEquals(1, (result as JSONObject).getInt("whole"))

        server!!.stop(0)
        serve("not json")
        result = null
        request.commit()
        idleUntil { result != null }
        assertEquals(-1 to "Data interface exception", result)
    }

    @Test
    fun nothingIsDeliveredOnceTheActivityIsFinishing() {
        activity.finish()
        FormRequest(activity).setJsonParam(hashMapOf("machinecode" to "x")).requestCallBack(callback).commit()
        // Waits long enough for a reply to arrive and then idles the looper; result staying null
        // shows that delivery to the finishing activity was dropped.
        Thread.sleep(1500)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertNull(result)
    }
}
