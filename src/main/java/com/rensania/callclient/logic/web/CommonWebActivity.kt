/*
 * Hosts a web page in an AgentWeb container and links it to native calling and printing. onCreate
 * binds the layout and stores the Intent's url in the binding, where the loadUrl adapter builds
 * the web view. It also registers with EventBus and checks the chat user state through MyVM. A
 * CallEvent posted on the bus then opens CallPhoneActivity. The web view and the printer view
 * model are file-level properties, so companion code such as funcPrintText can reach them.
 * onDestroy tears down the page, the bus registration and any subscription.
 */
package com.rensania.callclient.logic.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.Toast
import androidx.databinding.BindingAdapter
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.rensania.callclient.R
import com.rensania.callclient.base.BaseActivity
import com.rensania.callclient.databinding.ActivityCommonWebBinding
import com.rensania.callclient.interfaces.IBaseWebInterface
import com.rensania.callclient.logic.call.CallPhoneActivity
import com.rensania.callclient.utils.CallEvent
import com.rensania.callclient.viewmodel.MyVM
import com.rensania.callclient.viewmodel.PrinterVM
import com.just.agentweb.AgentWeb
import io.reactivex.disposables.Disposable
import kotlin.jvm.JvmStatic
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// sdk 接口回调 静态方法处理
private lateinit var printerVM: PrinterVM
/**
 * Assigned only by the loadUrl binding adapter. onKeyDown and onDestroy read it and throw
 * UninitializedPropertyAccessException if the adapter never ran.
 */
private lateinit var mAgentWeb: AgentWeb

open class CommonWebActivity : BaseActivity() {

    private lateinit var webBinding: ActivityCommonWebBinding
    private var webContainer: LinearLayout? = null
    private var disposable: Disposable? = null
    private lateinit var vm: MyVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webBinding = DataBindingUtil.setContentView(this, R.layout.activity_common_web)
        webBinding.lifecycleOwner = this
        vm = ViewModelProvider(this).get(MyVM::class.java)
        // This registration is paired with unregister in onDestroy, so the activity stops
        // receiving CallEvents once it is destroyed.
        EventBus.getDefault().register(this)
        webViewLoadUrl(webBinding)
        initEaseMob(vm)
        when ("universities") {
            "universities" -> {
            }

            "governments" -> {
                // 打印机sdk
                try {
                    printerVM = ViewModelProvider(this).get(PrinterVM::class.java)
                    printerVM.initPrinter()
                    printerVmListener()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            else -> {}
        }
    }

    private fun printerVmListener() {
        // Each emitted state takes the first matching branch in order, so the fixed codes 0, -1
        // and -2 are tested before the values read from the view model. A code that matches no
        // branch shows nothing.
        printerVM.getPrinterConnectStateLD().observe(this) {
            when (it) {
                0 -> {
                    val content =
                        (this.getString(R.string.str_Connect_Printer) + this.getString(R.string.str_Connect_Succeed))
                    Toast.makeText(this, content, Toast.LENGTH_SHORT).show()
                }

                -1, -2 -> {
                    val content =
                        (this.getString(R.string.str_Connect_Printer) + this.getString(R.string.str_Connect_Fail))
                    Toast.makeText(this, content, Toast.LENGTH_SHORT).show()
                }

                printerVM.getDISCONNECT() -> {
                    val content =
                        (this.getString(R.string.str_Connect_Printer) + this.getString(R.string.str_Connect_Cancel))
                    Toast.makeText(this, content, Toast.LENGTH_SHORT).show()
                }

                printerVM.getNOCONNECT() -> {
                    val content =
                        (this.getString(R.string.str_Connect_Printer) + this.getString(R.string.str_No_Connect))
                    Toast.makeText(this, content, Toast.LENGTH_SHORT).show()
                }

                printerVM.getTOAST_CODE() -> {
                    Toast.makeText(this, R.string.str_Error, Toast.LENGTH_SHORT).show()
                }

                printerVM.getTOAST_SHOW_CODE() -> {
                    Toast.makeText(this, R.string.str_Error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {

        @BindingAdapter("android:loadUrl")
        @JvmStatic
        fun LinearLayout.initWebView(url: String) {
            //传xml里定义的binding变量
            mAgentWeb = AgentWeb.with(context as Activity)
                .setAgentWebParent(this, LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator()
                .createAgentWeb()
                .ready().go(url)
            // Exposes an IBaseWebInterface to page scripts under the name android, but only when
            // the holder is not null.
            mAgentWeb.jsInterfaceHolder?.addJavaObject("android", IBaseWebInterface())
        }

        @JvmStatic
        fun start(context: Context, url: String) {
            context.startActivity(
                Intent(
                    context,
                    CommonWebActivity::class.java
                ).putExtra("url", url)
            )
        }

        fun funcPrintText(str: String?) {
            // Printing is skipped silently when the printer view model was never created.
            if (::printerVM.isInitialized) printerVM.funcPrintText(str)
        }

    }

    private fun initEaseMob(vm: MyVM) {
        vm.judgeEaseMobUserState()
    }

    private fun webViewLoadUrl(webBinding: ActivityCommonWebBinding) {
        val url: String? = intent.getStringExtra("url")
        webBinding.webUrl = url
    }

    //接收传递来的订阅者参数
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CallEvent) {
        Log.d("callAndroid", "onMessageEvent: $event")
        // Delivered on the main thread, each CallEvent opens a new call screen that carries that
        // event.
        CallPhoneActivity.start(this, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When AgentWeb consumes the key, returning true keeps the activity's default handling
        // from also running.
        return if (mAgentWeb.handleKeyEvent(keyCode, event)) true else super.onKeyDown(
            keyCode,
            event
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        val webView = mAgentWeb.webCreator.webView
        // The page is replaced with a blank one and the cache is cleared before the web lifecycle
        // is destroyed and the container is emptied.
        webView.loadUrl("about:blank")
        mAgentWeb.clearWebCache()
        mAgentWeb.webLifeCycle.onDestroy()
        webBinding.agentWeb.removeAllViews()
        EventBus.getDefault().unregister(this)
        disposable?.dispose()
    }

}
