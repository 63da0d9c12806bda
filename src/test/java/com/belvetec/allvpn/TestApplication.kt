/*
 * Stores an ANDROID_ID before super.onCreate reads it, so Constant.sMachineCode starts as
 * "robolectric-device" instead of empty.
 */
package com.belvetec.allvpn

import android.provider.Settings

/** The app as a device starts it: Robolectric leaves ANDROID_ID unset, a device never does. */
class TestApplication : AngApplication() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        super.onCreate()
    }
}
