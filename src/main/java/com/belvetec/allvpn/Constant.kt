/*
 * Process-wide settings that any code, tests included, may reassign while running.
 */
package com.belvetec.allvpn

object Constant {
    /** The backend's base address: the stub server (stubs/StubServer.java) on this machine. */
    var HTTP_URL: String = "http://localhost:8080/"

    /** The device's ANDROID_ID, set at app start. */
    var sMachineCode: String = ""
}
