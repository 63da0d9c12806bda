/*
 * Drives the main screen. The server row opens ServerListActivity for a result, the connect button
 * toggles on TrafficControler.sFabChecked, and showState redraws both labels from vpsBean and that
 * flag. Connecting hands the chosen VPNBean to AngConfigManager, which takes it as the active
 * server and stores its config before the success screen opens. The activity is registered with
 * EventBus from onCreate to onDestroy, so sticky messages posted while it was away arrive when it
 * registers.
 */
package com.belvetec.allvpn.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.belvetec.allvpn.R
import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.dto.VPNBean
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.AngConfigManager
import com.belvetec.allvpn.util.ToastUtils
import kotlinx.android.synthetic.main.activity_home.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The hub: the title bar's screens, the chosen server, connecting and routing. No tunnel is
 * started here; connecting stores the server's V2Ray config and marks the connection on.
 */
class HomeActivity : BaseActivity() {

    /**
     * Stays null until a server is chosen, and connect refuses to go on while it is null.
     */
    var vpsBean: VPNBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        ll_server.setOnClickListener {
            val intent = Intent(this, ServerListActivity::class.java)
            // The current choice, possibly null, goes out under "vps", while the reply is read
            // back under "vpn".
            intent.putExtra("vps", vpsBean)
            startActivityForResult(intent, REQUEST_SERVER)
        }
        btn_connect.setOnClickListener {
            // The shared flag decides the action, not any state of this screen, so a connection
            // marked on elsewhere shows here as Disconnect.
            if (TrafficControler.sFabChecked) disconnect() else connect()
        }
        btn_routing.setOnClickListener {
            startActivity(Intent(this, RoutingSettingsActivity::class.java))
        }
        // Registering after the listeners are set means sticky events are handled by a fully built
        // screen.
        EventBus.getDefault().register(this)
    }

    /**
     * Redrawing on resume picks up a server or flag that changed while another screen was in
     * front.
     */
    override fun onResume() {
        super.onResume()
        showState()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SERVER && resultCode == Activity.RESULT_OK) {
            // A reply without a "vpn" extra keeps the earlier choice.
            vpsBean = data?.getSerializableExtra("vpn") as VPNBean? ?: vpsBean
            showState()
        }
    }

    private fun connect() {
        val vps = vpsBean
        if (vps == null) {
            ToastUtils.toast("Please choose a server")
            return
        }
        AngConfigManager.setActiveServer(vps)
        // setActiveServer has just set configs.index to this server's position, so this call
        // builds the config for the server being connected.
        AngConfigManager.genStoreV2rayConfig(AngConfigManager.configs.index)
        TrafficControler.sFabChecked = true
        showState()
        startActivity(Intent(this, ConnectSuccessActivity::class.java).putExtra("vps", vps))
    }

    private fun disconnect() {
        TrafficControler.sFabChecked = false
        showState()
    }

    private fun showState() {
        tv_server.text = vpsBean?.Location ?: getString(R.string.choose_server)
        btn_connect.text = getString(if (TrafficControler.sFabChecked) R.string.disconnect else R.string.connect)
    }

    /** Sticky events posted by screens that closed themselves; each is taken once. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(event: MessageEvent) {
        // Other types, such as RefCoinCount, are ignored here and stay sticky.
        when (event.type) {
            MessageType.MoreTraffic -> {
                // Removing the sticky event first keeps it from firing again at the next
                // registration, for example after the activity is recreated.
                EventBus.getDefault().removeStickyEvent(event)
                startActivity(Intent(this, PlayGameActivity::class.java))
            }
            MessageType.StopConnect -> {
                EventBus.getDefault().removeStickyEvent(event)
                disconnect()
            }
            else -> {}
        }
    }

    companion object {
        const val REQUEST_SERVER = 1
    }
}
