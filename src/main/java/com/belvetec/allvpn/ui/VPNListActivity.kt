/*
 * Shows a list of VPN servers in a RecyclerView and marks the server whose ID matches the one
 * passed in. The list comes from the "vpsList" intent extra, or from a GET request when that extra
 * is missing or empty. The request's "dtData" string is parsed with Gson, and the result goes
 * through showListData like an intent list does.
 */
package com.belvetec.allvpn.ui

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvetec.allvpn.Constant
import com.belvetec.allvpn.R
import com.belvetec.allvpn.adapter.VPNAdapter
import com.belvetec.allvpn.dto.VPNBean
import com.belvetec.allvpn.network.BaseRequest
import com.belvetec.allvpn.network.FormRequest
import com.belvetec.allvpn.network.IRequestCallBack
import com.belvetec.allvpn.util.ToastUtils
import kotlinx.android.synthetic.main.activity_vpn_list.*
import org.json.JSONObject

class VPNListActivity : BaseActivity() {

    lateinit var adapter: VPNAdapter
    /**
     * Server that is already chosen, read from the "vps" extra; it is used only to pick which row
     * the adapter marks as selected.
     */
    var vpsBean: VPNBean? = null
    var list: ArrayList<VPNBean> = arrayListOf()
    var isChange = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn_list)

        // The adapter is created before the extras are read, so that isChange can be copied into
        // it below.
        adapter = VPNAdapter(this)
        (intent.getSerializableExtra("vps") as VPNBean?)?.let {
            vpsBean = it
        }
        (intent.getSerializableExtra("vpsList") as ArrayList<VPNBean>?)?.let {
            list.addAll(it)
        }
        isChange = intent.getBooleanExtra("isChange", false)
        adapter.isChange = isChange
        // initWidget attaches the adapter to the RecyclerView before initData hands it any rows.
        initWidget()
        initData()
    }

    private fun initWidget() {
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
        img_back.setOnClickListener {
            finish()
        }
    }

    private fun initData(){
        // A non-empty list from the intent takes priority; the network is queried only when no
        // rows were passed in.
        if (list.isNotEmpty()) {
            showListData(list)
        }else{
            getVps()
        }
    }

    private fun showListData(list:ArrayList<VPNBean>){
        // The loop does not stop at the first match, so if several entries share the ID the last
        // one wins: with IDs [3, 7, 7] and vps.ID 7, select ends as 2. If no vps extra was given,
        // select is left at the adapter's own value.
        vpsBean?.let { vps ->
            for ((index, vpn) in list.withIndex()) {
                if (vpn.ID == vps.ID) {
                    adapter.select = index
                }
            }
        }
        adapter.setData(list)
    }

    private fun getVps() {
        val request = FormRequest(this)
        request.path = Constant.HTTP_URL + "Vpn/GetVps?machinecode=3&version=1&apptype=3"
        request.requestType = BaseRequest.GET
        request.requestCallBack(object : IRequestCallBack {
                override fun success(result: JSONObject) {
                    // "dtData" holds a JSON array as a string and is parsed into VPNBean objects;
                    // this local list shadows the field of the same name.
                    var list = Gson().fromJson<ArrayList<VPNBean>>(result.getString("dtData"), object : TypeToken<java.util.ArrayList<VPNBean>>(){}.type)
                    showListData(list)
                }
                override fun failure(code: Int, msg: String) {
                    // On failure only the message is shown, and the list stays empty.
                    ToastUtils.toast(msg)
                }

            }).commit()
    }
}
