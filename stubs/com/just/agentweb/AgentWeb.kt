// Stand-in for AgentWeb (com.just.agentweb), which the registry does not serve: the calls that
// CommonWebActivity makes, done on a plain android.webkit.WebView. AgentWeb hands out its web
// creator, JavaScript interface holder and life cycle as objects of their own; here AgentWeb is all three.
package com.just.agentweb

import android.app.Activity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView

class AgentWeb private constructor(activity: Activity, parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) {
    val webView = WebView(activity).apply {
        settings.javaScriptEnabled = true
        parent.addView(this, layoutParams)
    }
    val webCreator get() = this
    val jsInterfaceHolder: AgentWeb? get() = this
    val webLifeCycle get() = this

    fun addJavaObject(name: String, any: Any) = apply { webView.addJavascriptInterface(any, name) }

    /** The back key goes back in the web history when there is one. */
    fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    fun clearWebCache() = webView.clearCache(true)

    fun onDestroy() = webView.destroy()

    class Builder(private val activity: Activity) {
        private lateinit var parent: ViewGroup
        private lateinit var layoutParams: ViewGroup.LayoutParams

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        // Adds no progress bar, unlike AgentWeb's default indicator.
        fun useDefaultIndicator() = this

        fun createAgentWeb() = this

        fun ready() = this

        fun go(url: String) = AgentWeb(activity, parent, layoutParams).apply { webView.loadUrl(url) }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Builder(activity)
    }
}
