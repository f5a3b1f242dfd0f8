/*
 * Tests SplashActivity's permission request, its hand-off to the portal and its network dialogs.
 * Each test starts a fresh splash screen and destroys it afterwards. answerPermissions checks that
 * RECORD_AUDIO is asked for first. It grants the permissions in the shadow app only for a granted
 * answer, and delivers the same result for every requested permission.
 */
package com.rensania.callclient

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.rensania.callclient.logic.SplashActivity
import com.rensania.callclient.logic.web.CommonWebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var splash: ActivityController<SplashActivity>

    @Before
    fun launch() {
        splash = start(SplashActivity::class.java)
    }

    @After
    fun close() {
        splash.pause().stop().destroy()
    }

    /**
     * nextStartedActivity removes each intent it returns, so this drains the queue up to the null
     * that ends the sequence; a second call sees only newer intents.
     */
    private fun startedIntents() = generateSequence { shadowOf(splash.get()).nextStartedActivity }.toList()

    /** Lets the splash animation (R.anim.alpha) end, then answers the permissions it asks for as the user would. */
    private fun answerPermissions(result: Int) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val request = shadowOf(splash.get()).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0])
        // Granting in the shadow app makes later permission checks agree with the answer; a denial
        // leaves them ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*request.requestedPermissions)
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun grantedAndOnlineOpensThePortal() {
        answerPermissions(PackageManager.PERMISSION_GRANTED)
        var portal: Intent? = null
        // Waits for an intent naming a component, skipping implicit ones; each poll drains the
        // queue.
        idleUntil { portal = startedIntents().firstOrNull { it.component != null }; portal != null }
        assertEquals(CommonWebActivity::class.java.name, portal!!.component!!.className)
        // The same portal URL that CommonWebActivityTest opens with.
        assertEquals("https://portal.example/collegeuser/#/", portal!!.getStringExtra("url"))
    }

    @Test
    fun deniedPermissionIsExplained() {
        shadowOf(app.packageManager).apply { // the device's microphone permission group, asked again
            addPermissionGroupInfo(PermissionGroupInfo().apply {
                name = "android.permission-group.MICROPHONE"
                labelRes = android.R.string.unknownName
                icon = android.R.drawable.ic_btn_speak_now
            })
            // Makes shouldShowRequestPermissionRationale true for RECORD_AUDIO, the case in which
            // the explanation dialog appears.
            setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        }
        answerPermissions(PackageManager.PERMISSION_DENIED)
        // The dialog appears only after the looper runs, so this waits for it to show.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("此权限接听语音电话的必要权限，拒绝则无法使用"))
    }

    @Test
    fun networkLossAndReturnAreShown() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After both the broadcast and this direct call, exactly one dialog has been shown in this
        // test.
        splash.get().showNetworkErrorTips(splash.get())
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val lost = ShadowDialog.getLatestDialog() as AlertDialog
        // Empty texts are dropped, leaving the title, the message and both button labels in view
        // order.
        assertEquals(listOf("网络提示", "当前网络不可用，请检查网络设置", "取消", "去设置"),
            texts(lost.window!!.decorView).filter { it.isNotEmpty() })
        // The positive button opens the Wi-Fi settings and dismisses the dialog.
        lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(startedIntents().any { it.action == Settings.ACTION_WIFI_SETTINGS })
        assertFalse(lost.isShowing)
        splash.get().showNetworkErrorTips(splash.get())
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button only dismisses.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(again.isShowing)

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Once a connected network is reported, a new dialog shows the message about the network's
        // return.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("网络已恢复，请点击桌面图标重启应用"))
    }
}
