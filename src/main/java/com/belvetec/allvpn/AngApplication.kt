/*
 * Sets up the process at start: it publishes itself as the shared instance, reads ANDROID_ID into
 * the machine code and creates an app-open manager given this application.
 */
package com.belvetec.allvpn

import android.app.Application
import android.provider.Settings
import com.belvetec.allvpn.util.AppOpenManager

open class AngApplication : Application() {

    var appOpenManager: AppOpenManager? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // An unset ID becomes the empty string, so sMachineCode is never null.
        Constant.sMachineCode = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        appOpenManager = AppOpenManager()
        appOpenManager?.setApplication(this)
    }

    companion object {
        lateinit var instance: AngApplication
    }
}
