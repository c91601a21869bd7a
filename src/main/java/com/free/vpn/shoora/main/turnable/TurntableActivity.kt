package com.free.vpn.shoora.main.turnable

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.free.fast.swift.vpn.status.R
import com.free.vpn.library.base.BaseActivity
import com.norderel.feature.turntable.viewmodel.TurntableViewModel
import sdk.turntable.Turntable

/**
 * 幸运转盘: each tap on the pointer spends one of the day's spins; the wheel stops on the slot the
 * view model picks and its credits are added.
 */
class TurntableActivity : BaseActivity(R.layout.fragment_turntable) {

    private val viewModel by simpleLazy { ViewModelProvider(this).get(TurntableViewModel::class.java) }
    /**
     * Set for the whole spin, so further pointer taps are ignored until onSpinEnd.
     */
    private var spinning = false

    override fun initViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.img_shop).setOnClickListener {
            Turntable.delegate?.openProducts(this, "luckywheel")
        }
        findViewById<View>(R.id.btn_pointer).setOnClickListener { spin() }
        // Friends who install from the shared text are the invites that earn credits.
        findViewById<View>(R.id.btn_invite_friend).setOnClickListener {
            // Without a delegate or share text, the tap does nothing.
            val shareText = Turntable.delegate?.shareText ?: return@setOnClickListener
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText)
            startActivity(Intent.createChooser(send, getString(R.string.share_to)))
        }
    }

    override fun initModels() {
        viewModel.creditsLiveData.observe(this, Observer {
            findViewById<TextView>(R.id.tv_credits).text = it.toString()
        })
        // Both the used count and the maximum feed the remaining figure, so a change to either
        // redraws it.
        viewModel.rotateCountLiveData.observe(this, Observer { showRemainCount() })
        viewModel.totalCountLiveData.observe(this, Observer { showRemainCount() })
        viewModel.inviteCountLiveData.observe(this, Observer {
            findViewById<TextView>(R.id.tv_success_invited).text = getString(R.string.successful_invited, it)
        })
    }

    private fun showRemainCount() {
        // Never shows a negative count. For example, a maximum of 5 with 7 used shows 0.
        val remain = (viewModel.getMaxRotateCount() - viewModel.getTodayRotateCount()).coerceAtLeast(0)
        findViewById<TextView>(R.id.remain_count).text = getString(R.string.spin_chances, remain)
    }

    private fun spin() {
        if (spinning) {
            return
        }
        // This is checked before the spin, but the spin is only counted by recordRotate once the
        // wheel stops.
        if (viewModel.getTodayRotateCount() >= viewModel.getMaxRotateCount()) {
            showMessage(R.layout.dialog_reach_limit, getString(R.string.reach_limit_content))
            return
        }
        spinning = true
        // The wheel turns to rotation (slot index at the pointer, 45 degrees a slot), then by the
        // extra turn: its reward -1 keeps the slot's, 0 is the lucky bag, others replace it.
        val (rotation, angle, slotReward) = viewModel.getRotationInfo()
        val (addRotation, addReward) = viewModel.getTargetAddRotation(angle)
        // For example, addReward -1 keeps slotReward, while addReward 0 becomes a lucky bag.
        val reward = if (addReward == -1) slotReward else addReward
        val wheel = findViewById<View>(R.id.img_wheel)
        // Drops whole turns left by earlier spins, so 1125 becomes 45. The wheel looks the same,
        // but the start angle stays small.
        wheel.rotation = wheel.rotation % 360
        // The target is absolute, so the wheel travels from the reduced start up to rotation +
        // addRotation.
        ObjectAnimator.ofFloat(wheel, View.ROTATION, wheel.rotation, rotation + addRotation).apply {
            duration = viewModel.rotateDuration
            interpolator = DecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Uses the reward fixed when the spin began.
                    onSpinEnd(reward)
                }
            })
        }.start()
    }

    private fun onSpinEnd(reward: Int) {
        // Cleared before anything else, so the next tap can spin.
        spinning = false
        viewModel.recordRotate()
        Turntable.delegate?.showAfterSpinAd()
        // A negative reward adds nothing and shows no dialog.
        if (reward > 0) {
            viewModel.addCredits(reward)
            showMessage(R.layout.dialog_turntable_reward, getString(R.string.credits_add, reward))
        } else if (reward == 0) {
            showMessage(R.layout.dialog_lucky_bag, getString(R.string.lucky_bag))
        }
    }

    private fun showMessage(layout: Int, content: String) {
        // A spin can end after the activity starts finishing, and its window may already be going
        // away, so no dialog is shown then.
        if (isFinishing) {
            return
        }
        Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(layout)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setWindowAnimations(R.style.animate_dialog)
            findViewById<TextView>(R.id.tv_content).text = content
            findViewById<View>(R.id.btn_action).setOnClickListener { dismiss() }
        }.show()
    }
}
