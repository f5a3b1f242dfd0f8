/*
 * Gives every subclassing activity a network watch: it registers with NetworkUtils in onCreate and
 * unregisters in onDestroy, so the listener lasts as long as the activity does. A lost connection
 * shows a non-cancelable dialog that offers the Wi-Fi settings screen. A restored connection shows
 * a second non-cancelable dialog whose only button ends the app process. Each dialog is kept in
 * its own field, so repeated callbacks do not stack copies while one is still showing.
 */
package com.rensania.callclient.base

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.NetworkUtils

open class BaseActivity: AppCompatActivity(), NetworkUtils.OnNetworkStatusChangedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkUtils.registerNetworkStatusChangedListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        NetworkUtils.unregisterNetworkStatusChangedListener(this)
    }

    override fun onDisconnected() {
        showNetworkErrorTips(this)
    }

    override fun onConnected(networkType: NetworkUtils.NetworkType?) {
        showNetworkRecoverTips(this)
    }

    private var networkErrorAlert: AlertDialog? = null

    fun showNetworkErrorTips(context: Context) {
        networkErrorAlert?.apply {
            // Returning here keeps a single error dialog on screen when disconnects arrive in a
            // row; once it is dismissed it no longer shows, so the next call builds a new one.
            if (this.isShowing) return
        }
        networkErrorAlert = AlertDialog.Builder(context)
            .setTitle("网络提示")
            .setMessage("当前网络不可用，请检查网络设置")
            .setCancelable(false)
            .setPositiveButton("去设置") { dialog, which ->
                dialog.dismiss()
                // The settings screen is started from the passed context, which is this activity
                // when the call comes from onDisconnected.
                context.startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))
            }
            .setNegativeButton("取消") { dialog, which ->
                dialog.dismiss()
            }
            .show()
    }

    private var networkRecoverAlert: AlertDialog? = null

    private fun showNetworkRecoverTips(context: Context) {
        networkRecoverAlert?.apply {
            if (this.isShowing) return
        }
        networkRecoverAlert = AlertDialog.Builder(context)
            .setTitle("网络提示")
            .setMessage("网络已恢复，请点击桌面图标重启应用")
            .setCancelable(false)
            .setPositiveButton("明白了") { dialog, which ->
                dialog.dismiss()
                // Ends this app's own process, so the user must launch the app again after the
                // network comes back.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            .show()
    }

}
