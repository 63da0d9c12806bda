/*
 * Shows a list of VPN servers and hands the one the user picks back to the caller as the "vpn"
 * extra of an OK result. The current server and the list can arrive as the intent extras "vps" and
 * "vpsList". If no list arrives, it is fetched from "Vpn/GetVps". The list field is shared by
 * fetching, display and chooseVpn. A button pressed before the list is filled finds no candidate
 * and does nothing. The traffic button posts a sticky event and closes without setting a result.
 */
package com.belvetec.allvpn.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvetec.allvpn.Constant
import com.belvetec.allvpn.R
import com.belvetec.allvpn.adapter.VPNAdapter
import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.dto.VPNBean
import com.belvetec.allvpn.network.FormRequest
import com.belvetec.allvpn.network.IRequestCallBack
import com.belvetec.allvpn.ui.traffic.TrafficControler
import com.belvetec.allvpn.util.ToastUtils
import com.belvetec.allvpn.view.TitleView2

import java.util.ArrayList
import java.util.HashMap
import java.util.Random

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * 服务器列表
 */
class ServerListActivity : BaseActivity() {

    /**
     * Read from the "isChange" extra (false when absent) and copied into the adapter in onCreate.
     */
    var isChange = false

    /**
     * Starts as the server passed in as "vps", which marks the selected row; a button press
     * overwrites it with the random pick that is returned.
     */
    var vpsBean: VPNBean? = null

    /**
     * Filled either from the intent or by getVps; chooseVpn draws only from these entries.
     */
    var list: ArrayList<VPNBean> = ArrayList()
    lateinit var adapter: VPNAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_list)
        findViewById<TitleView2>(R.id.ll_title_2).setTitle("Servers")
        findViewById<TitleView2>(R.id.ll_title_2).setListener(object : TitleView2.onEventListener{
            override fun onBackListener() {
                finish()
            }
        })
        adapter = VPNAdapter(this)
        // The cast throws ClassCastException if the extra is not a VPNBean.
        intent.getSerializableExtra("vps")?.let {
            vpsBean = it as VPNBean
        }
        intent.getSerializableExtra("vpsList")?.let {
            list.addAll(it as ArrayList<VPNBean>)
        }
        isChange = intent.getBooleanExtra("isChange",false)
        adapter.isChange = isChange
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // VIP pick: a random server with Vip == 1 is returned; if there is none, the screen stays
        // open with no result.
        findViewById<LinearLayout>(R.id.vip_server_btn).setOnClickListener {
            faLogEvent("vip connection", 0)
            vpsBean = chooseVpn(true)
            if (vpsBean == null){
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putExtra("vpn", vpsBean)
            setResult(Activity.RESULT_OK, intent)
            this@ServerListActivity.finish()
        }
        findViewById<LinearLayout>(R.id.normal_server_btn).setOnClickListener {
            faLogEvent("smart connection", 0)
            vpsBean = chooseVpn(false)
            if (vpsBean == null){
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putExtra("vpn", vpsBean)
            setResult(Activity.RESULT_OK, intent)
            this@ServerListActivity.finish()
        }
        findViewById<TextView>(R.id.more_traffic_btn_sl).setOnClickListener {
            // Sticky posting keeps the event for subscribers that register later; finishing
            // without setResult leaves the caller with RESULT_CANCELED.
            EventBus.getDefault().postSticky(MessageEvent(MessageType.MoreTraffic))
            this@ServerListActivity.finish()
        }
        initData()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume, so a coin change made on another screen shows on return; the
        // figure is sCurrCoins divided by 50.
        findViewById<TextView>(R.id.vip_server).text = "Vip connection  " + TrafficControler.sCurrCoins/50
    }

    private fun initData(){
        // A passed-in list is shown as is; the network is used only when nothing was passed.
        if (list.isNotEmpty()){
            showListData(list)
        }else{
            getVps()
        }
    }

    private fun showListData(items: ArrayList<VPNBean>){
        // Every row whose ID matches the current server becomes adapter.select, so the last one wins.
        vpsBean?.let {
            for (index in items.indices) {
                if (items[index].ID == it.ID){
                    adapter.select = index
                }
            }
        }
        // select is set before setData so the first draw already shows the current server.
        adapter.setData(items)
    }

    /**
     * 获取VPS列表
     */
    fun getVps(){
        val param = HashMap<String, Any?>()
        param["machinecode"] = Constant.sMachineCode
        val request = FormRequest(this)
        request.methodName = "Vpn/GetVps"
        request.setJsonParam(param)
        request.requestCallBack(object : IRequestCallBack {
                    override fun success(result: JSONObject) {
                        // dtData must hold a JSON array string of servers; getString throws
                        // JSONException if the key is missing.
                        val model = Gson().fromJson<ArrayList<VPNBean>>(result.getString("dtData"), object : TypeToken<ArrayList<VPNBean>>() {}.type)
                        // Appends rather than replaces, so entries already in list stay.
                        list.addAll(model)
                        showListData(list)
                    }

                    override fun failure(code: Int, msg: String) {
                        // On failure the list stays empty, so both pick buttons return without a
                        // result.
                        ToastUtils.toast(msg)
                    }
                })
                .commit()
    }

    /**
     * 选择VPN
     * @param vip 是否选择高级VPN
     */
    fun chooseVpn(vip: Boolean): VPNBean?{
        val candidates = ArrayList<VPNBean>()
        list.forEach {
            // For example, Vip values [1, 0, 0, 2] give the VIP button only the first entry and
            // the normal button the second or third; the value 2 is never chosen.
            if (vip && it.Vip == 1){
                candidates.add(it)
            }else if (!vip && it.Vip == 0){
                candidates.add(it)
            }
        }
        // An empty list, or no server with the wanted flag, yields null.
        if (candidates.size <= 0){
            return null
        }
        // This is a uniform random pick. nextInt excludes its bound, so the index is always inside
        // candidates.
        return candidates[Random().nextInt(candidates.size)]
    }
}
