/*
 * Shows short toasts through one Toast that is created lazily on the application context and then
 * reused, so each new message replaces the text of the one before.
 */
package com.belvetec.allvpn.util

import android.content.Context
import android.text.TextUtils
import android.widget.Toast

import com.belvetec.allvpn.AngApplication

class ToastUtils {
    companion object {
        private var toast: Toast? = null

        fun toast(msg: String) {
            if (TextUtils.isEmpty(msg)) return
            if (toast == null)
                toast = Toast.makeText(AngApplication.instance, "", Toast.LENGTH_SHORT)
            toast?.setText(msg)
            toast?.duration = Toast.LENGTH_SHORT
            toast?.show()
        }

        fun toast(id: Int) {
            // The string is resolved through the application context.
            toast(AngApplication.instance.getString(id))
        }
    }
}
