/*
 * Shows VPNBean entries in a RecyclerView and returns the tapped one to the activity that launched
 * this screen. setData swaps in the list and rebinds every row. onBindViewHolder fills the views
 * that ViewHolder looks up once per inflated item_vpn layout. A tap sets the activity's result and
 * finishes it, so the screen works as a picker.
 */
package com.belvetec.allvpn.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.allvpn.R
import com.belvetec.allvpn.dto.VPNBean
import kotlin.random.Random

class VPNAdapter(
        val activity: Activity) : RecyclerView.Adapter<VPNAdapter.ViewHolder>() {
    var list: ArrayList<VPNBean> = ArrayList()
    /**
     * Position of the highlighted row; the starting -1 matches no row, so nothing is highlighted.
     */
    var select: Int = -1
    var signals =
            intArrayOf(R.drawable.signal_1, R.drawable.signal_2, R.drawable.signal_3, R.drawable.signal_4)
    var isChange: Boolean = false
    override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int): VPNAdapter.ViewHolder {
        var view = LayoutInflater.from(activity).inflate(R.layout.item_vpn, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(
            holder: VPNAdapter.ViewHolder, position: Int) {
        val vpnBean = list.get(position)
        vpnBean.let {
            // A null IP or Location shows as empty text.
            holder.tvIp.text=vpnBean.IP?:""
            holder.tvLoc.text=vpnBean.Location?:""
            holder.clRoot.isSelected = position == select
            // Only Vip equal to 1 shows the badge; any other value hides it with GONE, so it takes
            // no space.
            if (vpnBean.Vip==1){
                holder.vipIcon.visibility=View.VISIBLE
            }else{
                holder.vipIcon.visibility=View.GONE
            }
            // Random signal icon; values above 3 fall back to the first one
            var value = Random.nextInt(10)
            // Random.nextInt(10) gives 0..9, so signals[0] is drawn 7 times in 10 (0 and 4..9),
            // while a value of 2 gives signal_3.
            if (value>3){
                holder.signalIcon.setBackgroundResource(signals[0])
            }else{
                holder.signalIcon.setBackgroundResource(signals[value])
            }
        }
        holder.clRoot.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent()
                // The chosen bean goes back as the "vpn" extra with RESULT_OK, and finish closes
                // the screen.
                intent.putExtra("vpn",list.get(position))
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        })
    }

    fun setData(list: ArrayList<VPNBean>) {
        // Keeps the caller's list object itself, and notifyDataSetChanged rebinds every row.
        this.list = list
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var clRoot: ConstraintLayout =itemView.findViewById(R.id.cl_root)
        var signalIcon: ImageView =itemView.findViewById(R.id.signal_icon)
        var vipIcon: ImageView =itemView.findViewById(R.id.vip_icon)
        var tvIp: TextView =itemView.findViewById(R.id.tv_ip)
        var tvLoc: TextView =itemView.findViewById(R.id.tv_loc)
    }
}
