package com.belvetec.allvpn.block

/** The bearer token sent with every request; nothing in the app signs in, so it stays empty. */
object LoginBlock {
    private var token: String = ""

    fun getToken(): String = token
}
