/*
 * Tests CommonWebActivity's web view and the JavaScript object it hands the page. open() sets the
 * Android ID, starts the screen with the portal URL and idles the looper once. webView finds the
 * WebView as the first child of R.id.agentWeb, where AgentWeb adds it. The teardown destroys the
 * screen unless a test already has.
 */
package com.rensania.callclient

import android.content.Intent
import android.os.Parcel
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import com.rensania.callclient.interfaces.IBaseWebInterface
import com.rensania.callclient.logic.call.CallPhoneActivity
import com.rensania.callclient.logic.web.CommonWebActivity
import com.rensania.callclient.utils.CallEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CommonWebActivityTest {

    private val portal = "https://portal.example/collegeuser/#/"
    private lateinit var web: ActivityController<CommonWebActivity>
    /**
     * Looked up anew on each read; capture it before destruction, which empties the container.
     */
    private val webView get() = web.get().findViewById<ViewGroup>(R.id.agentWeb).getChildAt(0) as WebView

    /** Opens the portal screen as SplashActivity does, on a device with that Android ID. */
    private fun open(androidId: String): CommonWebActivity {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, androidId)
        web = start(CommonWebActivity::class.java, Intent().putExtra("url", portal))
        ShadowLooper.idleMainLooper()
        return web.get()
    }

    @After
    fun close() {
        if (!web.get().isDestroyed) web.pause().stop().destroy()
    }

    @Test
    fun portalIsShownAndReleased() {
        val activity = open("device-1")
        val view = webView
        assertEquals(portal, shadowOf(view).lastLoadedUrl)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With history, back is consumed and goes back; without it no further goBack happens, so
        // the count stays at 1.
        shadowOf(view).setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        shadowOf(view).setCanGoBack(false)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(1, shadowOf(view).goBackInvocations)

        web.pause().stop().destroy()
        // Destruction blanks the page, clears the cache, destroys the view, removes it from the
        // container and unregisters from EventBus.
        assertEquals("about:blank", shadowOf(view).lastLoadedUrl)
        assertTrue(shadowOf(view).wasClearCacheCalled())
        assertTrue(shadowOf(view).wasDestroyCalled())
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.agentWeb).childCount)
        assertFalse(EventBus.getDefault().isRegistered(activity))
    }

    @Test
    fun pageCallsIntoTheApp() {
        val activity = open("device-1")
        val android = shadowOf(webView).getJavascriptInterface("android") as IBaseWebInterface
        assertEquals("device-1", android.getDeviceID())
        android.printMsg("取件号 1") // this build sets up no printer: nothing to print on, and no crash

        // The arguments come back reversed in the CallEvent: the visitor first, then the callee.
        android.call("frontdesk", "visitor-7")
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(CallPhoneActivity::class.java.name, call.component!!.className)
        assertEquals(CallEvent("visitor-7", "frontdesk"), call.getParcelableExtra<CallEvent>("callReference"))

        val parcel = Parcel.obtain()
        // A parcel round trip keeps the device ID and reads back exactly the bytes written.
        android.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals("device-1", IBaseWebInterface.CREATOR.createFromParcel(parcel).getDeviceID())
        assertEquals(parcel.dataSize(), parcel.dataPosition())

        android.startNetwork()
        // startNetwork finishes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newDeviceIsRegisteredThenSignedIn() {
        open("device-new")
        // A new Android ID has no account yet, so sign-in comes only after registration, on
        // another thread, within five seconds.
        val signedIn = { ShadowLog.getLogs().any { "user login succeed" in it.msg } }
        ShadowLooper.idleMainLooper()
        assertFalse(signedIn())
        idleUntil(5, signedIn)
    }

    @Test
    fun failedRegistrationIsToasted() {
        open("") // a name the call service refuses
        idleUntil(5) { toastText() != null }
        // EMClient.createAccount rejects an empty name with "invalid user name", which the toast
        // carries.
        assertEquals("环信注册失败:invalid user name", toastText())
    }
}
