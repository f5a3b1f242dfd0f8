package com.rensania.callclient

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The app's start under Robolectric, its host here (README: `mvn -q test -Dtest=AppStart`): the host's
 * part only. It launches the activity that the manifest names MAIN/LAUNCHER as the launcher does, answers
 * each permission request as a user who grants it, opens each screen that the app starts, and prints the
 * screens, the URL loaded in a web view and the dialogs shown.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a7e41b3d608") // the device's
        // Null when the manifest names no launcher activity, and then no screen is run.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<out Activity>
            // setup() runs create, start, postCreate, resume and visible, as a real launch does.
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            println("screen: ${screen.simpleName}")
            // Reset, so the loop ends unless this screen starts another one.
            intent = null
            var dialog: Any? = null
            var request: Any? = null
            // Up to 60 steps of 100 ms looper time; the real sleeps give the app's background
            // threads time to work.
            for (step in 1..60) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(50)
                // The shadow keeps only the last request, so it is compared by identity to answer
                // each request once.
                shadowOf(activity).lastRequestedPermission?.takeIf { it !== request }?.let {
                    request = it
                    println("permissions asked: ${it.requestedPermissions.joinToString()}; granted")
                    shadowOf(app).grantPermissions(*it.requestedPermissions)
                    activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions,
                        IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                }
                // Each dialog is printed once, and only while it is showing.
                ShadowDialog.getLatestDialog()?.takeIf { it !== dialog && it.isShowing }?.let {
                    dialog = it
                    val message = it.findViewById<TextView>(android.R.id.message)?.text
                    println("dialog: ${it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text} / $message")
                }
                // Intents without a component, such as a settings action, are consumed and the
                // wait goes on.
                intent = shadowOf(activity).nextStartedActivity?.takeIf { it.component != null } ?: continue
                break
            }
            (activity.findViewById<ViewGroup>(R.id.agentWeb)?.getChildAt(0) as? WebView)?.let {
                println("web view loaded: ${shadowOf(it).lastLoadedUrl}")
            }
        }
    }
}
