/*
 * Lets BaseRequest.commit pass dtData's Token to getToken after success.
 */
package com.belvetec.allvpn.network

//Set Token
interface IRequestCall2Back: IRequestCallBack {
    fun getToken(token: String)
}
