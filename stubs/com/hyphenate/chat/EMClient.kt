// Stand-in for the EaseMob (Hyphenate) SDK, which no registry serves with its call API and whose
// servers can't be reached here: accounts are held in memory, and a call runs between the
// listeners registered here and the other party, who answers or refuses through changeState.
package com.hyphenate.chat

import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMCallStateChangeListener.CallError
import com.hyphenate.chat.EMCallStateChangeListener.CallState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class EMClient private constructor() {
    private val accounts = ConcurrentHashMap<String, String>()
    private val callManager = EMCallManager()

    /**
     * The callback runs at once on the caller's thread, unlike the SDK, whose sign-in is
     * asynchronous.
     */
    fun login(userName: String, password: String, callback: EMCallBack) {
        when (accounts[userName]) {
            null -> callback.onError(204, "user not found: $userName")
            password -> callback.onSuccess()
            else -> callback.onError(202, "wrong password for $userName")
        }
    }

    fun createAccount(userName: String, password: String) {
        require(userName.isNotEmpty()) { "invalid user name" }
        check(accounts.putIfAbsent(userName, password) == null) { "user already exists: $userName" }
    }

    fun callManager() = callManager

    companion object {
        private val instance = EMClient()

        @JvmStatic
        fun getInstance() = instance
    }
}

class EMCallManager {
    private val listeners = CopyOnWriteArrayList<EMCallStateChangeListener>()

    /** Whom the call in progress goes to, null when there is none. */
    var callee: String? = null
        private set

    fun addCallStateChangeListener(listener: EMCallStateChangeListener?) {
        listeners.addIfAbsent(listener)
    }

    fun removeCallStateChangeListener(listener: EMCallStateChangeListener?) {
        listeners.remove(listener)
    }

    fun makeVideoCall(username: String?) {
        callee = requireNotNull(username) { "no one to call" }
        changeState(CallState.CONNECTED)
    }

    fun endCall() {
        checkNotNull(callee) { "no call in progress" }
        changeState(CallState.DISCONNECTED)
    }

    fun changeState(state: CallState, error: CallError = CallError.ERROR_NONE) {
        if (state == CallState.DISCONNECTED) callee = null
        listeners.forEach { it.onCallStateChanged(state, error) }
    }
}
