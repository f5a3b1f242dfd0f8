package com.rensania.callclient

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.Utils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Starts [screen] as the system does; blankj's Utils gets this test's application, as in a new process. */
fun <T : Activity> start(screen: Class<T>, intent: Intent? = null): ActivityController<T> {
    Utils.init(RuntimeEnvironment.getApplication())
    return Robolectric.buildActivity(screen, intent).setup()
}

/** Runs the main looper, its clock in step with real time, while the app's threads work, until [done]. */
fun idleUntil(seconds: Int = 5, done: () -> Boolean) {
    // A real-time deadline: the default 5 gives up after 5000 ms with an IllegalStateException
    // "timed out".
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The real sleep gives background threads time, then the looper runs 20 ms of its clock,
        // so posted delays pass at about the real rate.
        Thread.sleep(20)
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    }
}

/** The texts shown in [view] and in the views inside it. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The text of the latest toast: blankj's ToastUtils shows it in a view of its own. */
fun toastText() = ShadowToast.getLatestToast()?.view?.let { texts(it).joinToString() }
