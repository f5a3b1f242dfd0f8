/*
 * Drives CallPhoneActivity through call states and checks its texts, timer, toasts, finishing and
 * the call record it uploads. A MockWebServer started once for the class answers the uploads.
 * EMClient's singleton call manager plays the other party through changeState, whose listeners run
 * at once on the calling thread. open() queues one upload response, sets the Android ID and starts
 * the screen, and @After destroys it.
 */
package com.rensania.callclient

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.hyphenate.chat.EMCallStateChangeListener.CallError
import com.hyphenate.chat.EMCallStateChangeListener.CallState
import com.hyphenate.chat.EMClient
import com.rensania.callclient.logic.call.CallPhoneActivity
import com.rensania.callclient.utils.CallEvent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallPhoneActivityTest {

    companion object {
        /** The call record server. */
        private val server = MockWebServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
            // Set before any test opens the screen.
            System.setProperty("callclient.serviceUrl", server.url("/").toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.shutdown()
    }

    /**
     * A process-wide singleton, so callee and listeners carry over between tests.
     */
    private val calls = EMClient.getInstance().callManager()
    private lateinit var screen: ActivityController<CallPhoneActivity>

    /** Opens the call screen as CommonWebActivity does for the page's call(answerName, currentUserName). */
    private fun open(visitor: String, record: MockResponse = MockResponse().setBody("""{"callRecordId":"r-1"}""")): CallPhoneActivity {
        server.enqueue(record)
        // Sent in the upload as equipmentCode.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // The second value is the callee, checked as calls.callee.
        val intent = Intent().putExtra("callReference", CallEvent(visitor, "frontdesk"))
        screen = start(CallPhoneActivity::class.java, intent)
        ShadowLooper.idleMainLooper()
        return screen.get()
    }

    private fun text(id: Int) = screen.get().findViewById<TextView>(id).text.toString()

    /**
     * Substring match on messages under the app's network log tag.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("network123").any { text in it.msg }

    @After
    fun close() {
        screen.pause().stop().destroy()
    }

    @Test
    fun callIsAnsweredTimedAndEndedByTheOtherParty() {
        val activity = open("visitor-1")
        assertEquals("frontdesk", calls.callee)
        assertEquals("等待接通", text(R.id.callState))
        // Glide loads the animation asynchronously, hence the wait.
        idleUntil { activity.findViewById<ImageView>(R.id.calling).drawable is GifDrawable } // R.mipmap.ic_calling
        // Back does nothing while the call rings.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        calls.changeState(CallState.ACCEPTED)
        // idleUntil keeps looper time in step with real time, so this takes about one second.
        idleUntil { text(R.id.callTime) == "00:01" }
        assertEquals("正在通话", text(R.id.callState))

        calls.changeState(CallState.DISCONNECTED)
        // Listeners run inside changeState, so no looper idle is needed before this check.
        assertTrue(activity.isFinishing)
        val stoppedAt = text(R.id.callTime)
        // Another 1.5 s of real and looper time passes; an unchanged text means the timer stopped.
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertEquals(stoppedAt, text(R.id.callTime))
    }

    @Test
    fun refusedCallIsHungUp() {
        val activity = open("visitor-2")
        calls.changeState(CallState.DISCONNECTED, CallError.REJECTED)
        ShadowLooper.idleMainLooper()
        assertEquals("结束通话", toastText())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun busyCalleeClosesTheScreen() {
        val activity = open("visitor-6")
        // Like any DISCONNECTED state, this finishes the screen synchronously.
        calls.changeState(CallState.DISCONNECTED, CallError.ERROR_BUSY)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun hangUpControlEndsTheCall() {
        val activity = open("visitor-3")
        activity.findViewById<View>(R.id.hangUp).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("结束通话", toastText())
        // The click went through endCall, which clears callee.
        assertNull(calls.callee)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun callRecordIsUploaded() {
        open("visitor-4")
        var request = server.takeRequest(5, TimeUnit.SECONDS)!!
        // Earlier tests' uploads may still wait in this shared server, so other bodies are
        // skipped; a null from takeRequest after 5 s fails the !!. snapshot() leaves the body
        // unread for readUtf8 below.
        while (!request.body.snapshot().utf8().contains("visitor-4")) request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /api/wx/popularScienceScreen/addCallRecords", "${request.method} ${request.path}")
        assertEquals("""{"equipmentCode":"device-1","visitorId":"visitor-4"}""", request.body.readUtf8())
        // Success logs the parsed default body.
        idleUntil { logged("onResponse: CallRecord(callRecordId=r-1)") }
    }

    @Test
    fun failedUploadIsOnlyLogged() {
        val activity = open("visitor-5", MockResponse().setResponseCode(500))
        // The failure reaches the log as Retrofit's HttpException.
        idleUntil { logged("onError: retrofit2.adapter.rxjava2.HttpException: HTTP 500") }
        assertFalse(activity.isFinishing)
    }
}
