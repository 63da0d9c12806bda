/*
 * Keeps no state; getToken returns the same constant on every call.
 */
package com.belvetec.allvpn.block

/** The bearer token sent with every request; nothing in the app signs in, so it is empty. */
object LoginBlock {
    fun getToken(): String = ""
}
