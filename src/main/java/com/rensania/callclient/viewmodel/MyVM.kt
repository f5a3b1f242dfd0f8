/*
 * Drives a video call through the EMClient SDK and exposes the call's state and elapsed time as
 * LiveData. Login uses the device's Android ID. A 204 error registers that account on an IO
 * thread, then logs in again two seconds later. Once the state listener is added, an accepted call
 * starts a one-second timer, and a disconnect or hungUP finishes CallPhoneActivity.
 * performVideoCallAction dials the callee and posts a call record through NetworkUtils. onCleared
 * releases the subscriptions and the listener.
 */
package com.rensania.callclient.viewmodel

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.VibrateUtils
import com.rensania.callclient.logic.call.CallPhoneActivity
import com.rensania.callclient.utils.CallEvent
import com.rensania.callclient.utils.DeviceBean
import com.rensania.callclient.utils.NetworkUtils
import com.rensania.callclient.utils.ServiceApi
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMCallStateChangeListener
import com.hyphenate.chat.EMClient

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class MyVM : ViewModel() {

    /**
     * Each subscription is kept so that onCleared can dispose it.
     */
    private var uploadCallRecordInfoDisposable: Disposable? = null
    private var easeRegisterDisposable: Disposable? = null
    private var timeDisposable: Disposable? = null
    /**
     * Kept so that onCleared removes the same listener instance that addCallStateListener
     * registered.
     */
    private var callStateListener: EMCallStateChangeListener? = null

    private val _callTime = MutableLiveData<String>()
    /**
     * Elapsed call time as mm:ss, updated every second after the call is accepted.
     */
    val callTimeLD get() = _callTime

    private val _callState = MutableLiveData<String>()
    val callStateLiveData get() = _callState

    /**
     * 判断环信用户状态
     */
    fun judgeEaseMobUserState(){
        easeMobLogin()
    }

    private fun easeMobLogin() {
        // The Android ID is the account name, so each device maps to one account.
        EMClient.getInstance().login(DeviceUtils.getAndroidID(), "YOUR_EASEMOB_PASSWORD", object : EMCallBack {
            override fun onSuccess() {
                LogUtils.dTag("EaseMob", "user login succeed.")
            }

            override fun onProgress(progress: Int, status: String) {
            }

            override fun onError(code: Int, error: String) {
                if (code == 204) {        //从服务器获取到code是204说明用户不存在，返回204表示用户名不存在。,此时注册新用户
                    easeMobRegister()     //开始注册用户
                }
            }
        })
    }

    private fun easeMobRegister() {
        // subscribeOn moves the blocking createAccount call off the caller's thread. If it throws,
        // the error branch shows a toast and no retry follows.
        easeRegisterDisposable = Observable.just(DeviceUtils.getAndroidID())
            .subscribeOn(Schedulers.io())
            .map {
                EMClient.getInstance().createAccount(it, "YOUR_EASEMOB_PASSWORD")     //需要在子线程中调用方法，耗时操作
            }
            .delay(2, TimeUnit.SECONDS)//注册后延时再登录
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // This runs on the main thread after the delay, and another 204 would start
                    // registration again.
                    easeMobLogin()
                },{
                    ToastUtils.showShort("环信注册失败:${it.message}")
                }
            )
    }

    fun addCallStateListener(){
        //通话状态监听者
        callStateListener = EMCallStateChangeListener { callState, error ->
            when (callState) {
                // postValue hands the text to the main thread, so these branches work whatever
                // thread the SDK calls the listener on.
                EMCallStateChangeListener.CallState.CONNECTED -> { // 双方已经建立连接
                    _callState.postValue("等待接通")
                }
                EMCallStateChangeListener.CallState.ACCEPTED -> { // 电话接通成功
                    VibrateUtils.vibrate(50L)
                    _callState.postValue("正在通话")
                    callTiming()//当电话接通后，开启通话计时
                }
                EMCallStateChangeListener.CallState.DISCONNECTED -> { // 电话断了
                    // A rejection goes through hungUP, which also ends the call and shows a toast.
                    // Any other disconnect just stops the timer and closes the page.
                    when (error) {
                        EMCallStateChangeListener.CallError.REJECTED -> {
                            hungUP()
                        }
                        else -> {
                            timeDisposable?.dispose()
                            closeCallPhonePage()
                        }
                    }
                }
                else -> {}
            }
        }
        EMClient.getInstance().callManager().addCallStateChangeListener(callStateListener)
    }

    private fun callTiming() {
        // The first tick is 0 and fires at once, then one tick each second, so a tick counts whole
        // seconds since acceptance.
        timeDisposable=Observable.interval(0, 1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                //获取分钟，秒
                val minute = it / 60
                // For example, tick 125 gives minute 2 and second 5, padded to 02:05. Tick 6000
                // gives 100:00.
                val second = it % 60
                val m: String = if (minute.toString().length == 1) {
                    "0$minute"
                } else {
                    minute.toString()
                }
                val s = if (second.toString().length == 1) {
                    "0$second"
                } else {
                    second.toString()
                }
                "$m:$s"
            }
            .subscribe{
                Log.d("callTiming", "callTiming:$it ")
                // setValue is allowed here because observeOn delivers ticks on the main thread.
                callTimeLD.value=it
            }
    }

    /**
     * 结束语音通话或视频通话
     */
    fun hungUP() {
        ToastUtils.showShort("结束通话")
        try {
            EMClient.getInstance().callManager().endCall()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // finally closes the page even when endCall throws.
            closeCallPhonePage()
        }
    }

    private fun closeCallPhonePage() {
        ActivityUtils.finishActivity(CallPhoneActivity::class.java)
    }

    /**
     * 进行视频通话
     */
    fun performVideoCallAction(callEvent: CallEvent?) {
        try {
            // If makeVideoCall throws, the record upload is skipped, because both calls share this
            // try.
            EMClient.getInstance().callManager().makeVideoCall(callEvent?.answerName)
            uploadCallRecordInfo(callEvent?.userName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun uploadCallRecordInfo(userName: String?) {
        // A new Retrofit proxy is created for each upload. The body pairs the Android ID with the
        // given name, and the result is only logged.
        uploadCallRecordInfoDisposable = NetworkUtils.create(ServiceApi::class.java)
            .addCallRecord(
                DeviceBean(
                    DeviceUtils.getAndroidID(),
                    userName
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.d(
                        "network123",
                        "onResponse: ${it?.toString()}"
                    )
                },{
                    Log.d("network123", "onError: ${it?.toString()}")
                }
            )
    }

    /**
     * Disposes the subscriptions and unregisters the listener so that none of them outlive the
     * ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        easeRegisterDisposable?.dispose()
        uploadCallRecordInfoDisposable?.dispose()
        timeDisposable?.dispose()
        EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener)
    }

}
