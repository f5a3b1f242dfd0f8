// Stand-in for the EaseMob (Hyphenate) SDK, which no registry serves with its call API:
// the listener of a call's states.
package com.hyphenate.chat

fun interface EMCallStateChangeListener {
    /**
     * The SDK has more call states and errors than the few kept here.
     */
    enum class CallState { CONNECTED, ACCEPTED, DISCONNECTED }

    enum class CallError { ERROR_NONE, REJECTED, ERROR_BUSY }

    fun onCallStateChanged(callState: CallState, error: CallError)
}
