/*
 * Keeps process-wide traffic, coin and ad check-code state in companion fields and syncs it with
 * the server through FormRequest. addReward credits reward traffic locally first, then posts the
 * ad record and keeps the returned check code for the next report. rewardGoldCoin posts a coin
 * change, replaces the local coin count with the server's total and broadcasts it as sticky
 * EventBus events. showNotification posts a notification that opens HomeActivity. The single
 * instance comes from get().
 */
package com.belvetec.allvpn.ui.traffic

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.belvetec.allvpn.Constant
import com.belvetec.allvpn.R
import com.belvetec.allvpn.network.FormRequest
import com.belvetec.allvpn.network.IRequestCallBack
import com.belvetec.allvpn.ui.HomeActivity

import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import com.belvetec.allvpn.bean.MessageEvent
import com.belvetec.allvpn.bean.MessageType
import com.belvetec.allvpn.util.ToastUtils

class TrafficControler private constructor() {
    /**
     * 增加一次奖励流量，并上报广告记录，返回的校验码留作下次使用
     */
    fun addReward(context: Context) {
        // sOnceRewardTraffic is in MiB and sCurrEffTraffic in bytes, so the default 100 adds 100 *
        // 1024 * 1024 = 104,857,600 bytes; the product is computed as Int, so it only fits while
        // sOnceRewardTraffic stays below 2048.
        sCurrEffTraffic += sOnceRewardTraffic * 1024 * 1024
        val json = HashMap<String, Any?>()
        json["machinecode"] = Constant.sMachineCode
        // Sends the code returned by the last successful report; it stays empty until one arrives.
        json["checkcode"] = sAdCheckCode
        val request = FormRequest(context)
        request.methodName = "Vpn/SaveAdRecord"
        request.setJsonParam(json)
        request.requestCallBack(object : IRequestCallBack {
                override fun success(jObject: JSONObject) {
                    // dtData holds a JSON string that is parsed a second time, and its CheckCode
                    // replaces the stored one for the next call.
                    val str = jObject.getString("dtData")
                    str?.apply {
                        val dtJson = JSONObject(this)
                        sAdCheckCode = dtJson.getString("CheckCode")
                    }
                }
                // On failure the traffic already added is kept and the check code stays unchanged.
                override fun failure(errorCode: Int, msg: String) {
                }
            })
            .commit()
    }



    fun rewardGoldCoin(context: Context, coins: Int, source: String) {
        val json = HashMap<String, Any?>()
        json["machinecode"] = Constant.sMachineCode
        json["source"] = source
        json["goldCoin"] = coins
        val request = FormRequest(context)
        request.methodName = "Vpn/SaveGoldCoin"
        request.setJsonParam(json)
            .requestCallBack(object : IRequestCallBack {
                override fun success(jObject: JSONObject) {
                    try {
                        val dtd = jObject.getJSONObject("dtData")
                        // The server's total overwrites the local count instead of adding coins
                        // here; a missing or malformed dtData is caught below and leaves
                        // sCurrCoins as it was.
                        sCurrCoins = dtd.getInt("MyGoldCoin")
                        // Sticky posting lets subscribers that register later still receive the
                        // latest count.
                        EventBus.getDefault().postSticky(MessageEvent(MessageType.RefCoinCount).put("coin", sCurrCoins))
                        // Only source "4" additionally asks listeners to stop the connection.
                        if (source == "4") {
                            EventBus.getDefault().postSticky(MessageEvent(MessageType.StopConnect))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun failure(errorCode: Int, msg: String) {
                    // ToastUtils ignores empty messages, so a failure with an empty msg shows
                    // nothing.
                    ToastUtils.toast(msg)
                }
            })
            .commit()
    }

    /**
     * 显示流量相关的通知栏提示
     */
    fun showNotification(context: Context, title: String, content: String) {
        // A fixed request code with FLAG_UPDATE_CURRENT makes each call reuse and update the same
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(context, 3, Intent(context, HomeActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)

        // From Android O, a notification must name an existing channel; recreating a channel with
        // the same ID leaves the existing one in place, so creating it on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//判断版本
            //传入上下文，channelID必须和下面创建的渠道ID相同
            val appCon = context.applicationContext
            val notification: Notification = Notification.Builder(appCon)
                .setChannelId("RAY_TRAFFIC_CH_ID")
                .setSmallIcon(R.mipmap.icon_bill_64x64)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .build()
            val manager = appCon.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            //传入渠道ID和渠道名称
            val channel = NotificationChannel("RAY_TRAFFIC_CH_ID", "V2rayNG traffic", NotificationManager.IMPORTANCE_DEFAULT)
            // Both branches use notification ID 2, so each call replaces the previous traffic
            // notification.
            manager.createNotificationChannel(channel)
            //发送通知这里id是2
            manager.notify(2, notification)
        } else {//否则执行普通方法
            //1.获取通知管理器
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            //2.创建通知对象
            val notification2 = Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.icon_bill_64x64)
                .setContentIntent(pendingIntent)
                .build()
            //3.发送通知
            notificationManager.notify(2, notification2)
        }
    }

    companion object {
        /**
         * Synchronized, so concurrent first calls create only one instance.
         */
        @Synchronized
        fun get(): TrafficControler {
            if (instance == null)
                instance = TrafficControler()
            return instance!!
        }
        private var instance: TrafficControler? = null
        var sFabChecked: Boolean = false
        var sUploadTime: Int = 30
        /**
         * Read and written from request callbacks as well as callers, with no locking.
         */
        var sCurrEffTraffic: Long = 0  //bytes
        var sCurrCoins: Int = 0        // Coin count
        var sOnceRewardTraffic: Int = 100 //in MiB
        var sAdCheckCode: String = ""
    }
}
