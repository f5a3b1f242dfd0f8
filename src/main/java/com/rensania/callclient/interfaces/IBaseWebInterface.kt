/*
 * Its methods marked @JavascriptInterface are the calls page script can make once an instance is
 * added to a WebView. They return the Android ID, finish every activity, pass text to
 * CommonWebActivity.funcPrintText, or post a CallEvent on the default EventBus. The Parcelable
 * part carries no state: it writes one int marker, and on reading that marker back it builds a
 * fresh instance.
 */
package com.rensania.callclient.interfaces

import android.os.Parcel
import android.os.Parcelable
import android.webkit.JavascriptInterface

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.DeviceUtils
import com.rensania.callclient.logic.web.CommonWebActivity
import com.rensania.callclient.utils.CallEvent

import org.greenrobot.eventbus.EventBus

open class IBaseWebInterface() : Parcelable {

    @JavascriptInterface
    fun getDeviceID(): String {
        return DeviceUtils.getAndroidID()
    }

    @JavascriptInterface
    fun startNetwork() {
        ActivityUtils.finishAllActivities()
    }

    @JavascriptInterface
    open fun printMsg(msg: String?) {
        CommonWebActivity.funcPrintText(msg)
    }

    @JavascriptInterface
    fun call(answerName:String, currentUserName:String) {
        // The order is swapped: CallEvent gets the current user first and the answering name
        // second.
        EventBus.getDefault().post(CallEvent(currentUserName,answerName))
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<IBaseWebInterface> {
        override fun createFromParcel(parcel: Parcel): IBaseWebInterface {
            parcel.readInt()
            return IBaseWebInterface()
        }

        override fun newArray(size: Int): Array<IBaseWebInterface?> {
            return arrayOfNulls(size)
        }
    }
}
