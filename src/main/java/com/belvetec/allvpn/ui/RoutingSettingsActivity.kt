/*
 * Shows three routing preference lists as tabs in a ViewPager. Each tab is a
 * RoutingSettingsFragment keyed by one preference name, and the labels come from the routing_tag
 * array. Creating the activity also starts SettingsViewModel's preference listener.
 */
package com.belvetec.allvpn.ui

import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belvetec.allvpn.R
import com.belvetec.allvpn.viewmodel.SettingsViewModel
import kotlinx.android.synthetic.main.activity_routing_settings.*

class RoutingSettingsActivity : BaseActivity() {
    // Lazy because resources are only usable once the activity is attached; it is first read in
    // onCreate.
    private val titles by lazy { resources.getStringArray(R.array.routing_tag) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routing_settings)
        title = getString(R.string.routing_settings_title)
        // enable the Up button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fragments = mutableListOf<Fragment>()
        fragments.add(RoutingSettingsFragment().newInstance("pref_v2ray_routing_agent"))
        fragments.add(RoutingSettingsFragment().newInstance("pref_v2ray_routing_direct"))
        fragments.add(RoutingSettingsFragment().newInstance("pref_v2ray_routing_blocked"))

        // Fragments and titles are passed as two parallel lists.
        viewpager?.adapter = FragmentAdapter(supportFragmentManager, fragments, titles.toList())

        // Unselected tabs show black text and the selected tab shows red.
        tablayout.setTabTextColors(Color.BLACK, Color.RED)
        // setupWithViewPager builds its tabs from the pager's adapter, so the adapter must be set
        // first, as it is above.
        tablayout.setupWithViewPager(viewpager)

        // A stored routing change regenerates the selected server's config while this screen lives.
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(SettingsViewModel::class.java).startListenPreferenceChange()
    }

}
