/*
 * Shows one bundled HTML page in the layout's WebView, loaded from the APK's assets as soon as the
 * view is created.
 */
package com.belvetec.allvpn.ui

import android.os.Bundle
import com.belvetec.allvpn.R
import kotlinx.android.synthetic.main.activity_html.*

/** The privacy agreement, a page shipped in the app's assets. */
class HtmlActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)
        web_view.loadUrl("file:///android_asset/privacy.html")
    }
}
