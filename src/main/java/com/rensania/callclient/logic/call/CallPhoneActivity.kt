/*
 * Displays the in-call screen. start packs a CallEvent into the launching Intent. onCreate binds
 * the layout to a MyVM, registers the call state listener and then hands that event to
 * performVideoCallAction. The loadGif binding adapter lets the layout play an animated resource
 * through Glide, and back presses are swallowed.
 */
package com.rensania.callclient.logic.call

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.databinding.BindingAdapter
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.rensania.callclient.BR
import com.rensania.callclient.R
import com.rensania.callclient.base.BaseActivity
import com.rensania.callclient.databinding.ActivityCallPhoneBinding
import com.rensania.callclient.utils.CallEvent
import com.rensania.callclient.viewmodel.MyVM
import kotlin.jvm.JvmStatic

class CallPhoneActivity : BaseActivity() {

    private lateinit var mBinding: ActivityCallPhoneBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_call_phone)
        val vm = ViewModelProvider(this).get(MyVM::class.java)
        mBinding.apply {
            viewModel = vm
            // Making the activity the lifecycle owner lets LiveData-backed expressions in the
            // layout update while the activity is active.
            lifecycleOwner = this@CallPhoneActivity
            // binding variable 1 holds the gif resource shown while calling
            setVariable(BR.callingGif, R.mipmap.ic_calling)
        }
        vm.addCallStateListener()
        // getParcelableExtra returns null when the extra is absent, and that null is passed on to
        // the view model unchanged.
        vm.performVideoCallAction(intent.getParcelableExtra<CallEvent>(CALL_REFERENCE))
    }

    override fun onBackPressed() {
        // back is disabled on the call screen
    }

    companion object {
        private const val CALL_REFERENCE = "callReference"

        @BindingAdapter("android:loadGif")
        @JvmStatic
        fun ImageView.loadGif(resID: Int) {
            // Glide decodes the resource as an animated GIF and loads it into this same ImageView.
            Glide.with(this).asGif().load(resID).into(this)
        }

        @JvmStatic
        fun start(context: Context, callEvent: CallEvent) {
            context.startActivity(
                Intent(
                    context,
                    CallPhoneActivity::class.java
                ).putExtra(CALL_REFERENCE, callEvent)
            )
        }
    }

}
