/*
 * Plays the splash animation, then requests the runtime permissions, and only when all of them are
 * granted checks the network before opening the web page in CommonWebActivity. The animation is
 * loaded in onCreate but attached to the view in onResume. Its end callback starts the permission
 * request, so the request waits for the animation to finish. Network listening and the error
 * dialog come from BaseActivity.
 */
package com.rensania.callclient.logic

import android.Manifest
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import com.blankj.utilcode.util.NetworkUtils
import com.rensania.callclient.R
import com.rensania.callclient.base.BaseActivity
import com.rensania.callclient.logic.web.CommonWebActivity
import com.permissionx.guolindev.PermissionX

class SplashActivity: BaseActivity() {

    private lateinit var animation: Animation
    private lateinit var imageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        imageView = findViewById(R.id.imageView)
        animation = AnimationUtils.loadAnimation(this, R.anim.alpha)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                applyPermissions()
            }
            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // The animation is assigned here, so it plays when the view is drawn after the activity
        // resumes, and each later resume assigns it again.
        imageView.animation = animation
    }

    private fun applyPermissions() {
        // For denied permissions PermissionX first shows the reason dialog, and for permanently
        // denied ones a dialog that leads to system settings. Only after that does the request
        // callback get the final result.
        PermissionX.init(this)
            .permissions(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
            )
            .onExplainRequestReason { scope, deniedList ->
                scope.showRequestReasonDialog(deniedList, "此权限接听语音电话的必要权限，拒绝则无法使用", "接受", "退出")
            }
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(deniedList, "去往手机设置中心开启麦克风权限", "好的", "取消")
            }
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    // If any permission stays denied nothing more happens and the splash screen
                    // remains. The network check runs asynchronously, and its callback either
                    // opens the page or shows the error dialog.
                    NetworkUtils.isAvailableAsync { isAvailable ->
                        if (isAvailable) {
                            CommonWebActivity.start(this@SplashActivity, "https://portal.example/collegeuser/#/")
                        } else showNetworkErrorTips(this@SplashActivity)
                    }
                }
            }
    }

}
