/*
 * Edits one routing list. The list's text is read from the default preferences into a text field
 * when the view is made and written back whenever the fragment pauses. The preference key comes
 * from the fragment's arguments, so newInstance must set them before the fragment is attached.
 */
package com.belvetec.allvpn.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.belvetec.allvpn.R
import kotlinx.android.synthetic.main.fragment_routing_settings.*

/** One routing tab: the rules stored under its key in the default preferences, one per line or comma. */
class RoutingSettingsFragment : Fragment() {

    // Lazy, and it throws if the arguments or the key are missing, so it must be read only after
    // newInstance has run.
    private val ruleKey by lazy { requireArguments().getString(ARG_KEY)!! }
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }

    // Sets the arguments on this instance instead of building a new one, so call it on a fresh
    // fragment before it is added.
    fun newInstance(key: String): RoutingSettingsFragment {
        arguments = Bundle().apply { putString(ARG_KEY, key) }
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_routing_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        et_routing_content.setText(prefs.getString(ruleKey, ""))
    }

    /** The edited rules are stored when the tab or the screen is left. */
    override fun onPause() {
        super.onPause()
        prefs.edit().putString(ruleKey, et_routing_content.text.toString()).apply()
    }

    companion object {
        private const val ARG_KEY = "key"
    }
}
