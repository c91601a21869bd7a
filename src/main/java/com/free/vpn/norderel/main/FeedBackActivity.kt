/*
 * Shows either the feedback form or the FAQ screen in one container, depending on a type extra.
 * start packs the from and type extras into the intent, onCreate reads them back into the fields,
 * and one of the two replace methods then puts the matching fragment into feedback_content with
 * the from value.
 */
package com.free.vpn.norderel.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.free.fast.swift.vpn.status.R
import com.free.vpn.library.base.BaseActivity
import com.norderel.feature.feedback.fragment.FAQFragment
import com.norderel.feature.feedback.fragment.FeedbackFragment

class FeedBackActivity : BaseActivity(R.layout.activity_feedback) {

    companion object {
        const val FROME = "from"
        const val TYPE = "type"

        fun getFromKey() = FROME
        fun getTypeKey() = TYPE

        /**
         * NEW_TASK lets callers pass a context that is not an activity, such as the application
         * context, which Android otherwise rejects for startActivity.
         */
        fun start(context: Context, from: String, type: String) {
            val intent = Intent(context, FeedBackActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(getFromKey(), from)
            intent.putExtra(getTypeKey(), type)
            context.startActivity(intent)
        }
    }

    var type: String? = null
    var from: String = ""

    override fun initViews() {
        setActionBar(R.string.ora_feedback_abtitle)
    }

    /**
     * Any Throwable raised while the result is passed on to the fragments is logged here and does
     * not propagate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
        } catch (t: Throwable) {
            logException("feedback fragment error", t)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        type = intent.getStringExtra(TYPE)
        from = intent.getStringExtra(FROME) ?: ""

        // Only the exact string "feedback" selects the form; null, a missing extra or any other
        // value falls back to the FAQ screen.
        if ("feedback" == type) {
            replaceFeedback()
        } else {
            replaceFQr()
        }
    }

    fun replaceFQr() {
        val qrFragment = FAQFragment()
        // The FAQ fragment gets from through a setter on its class, while replaceFeedback passes
        // it in the fragment's arguments.
        FAQFragment.setFrom(from)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.feedback_content, qrFragment)
            .commitAllowingStateLoss()
    }

    fun replaceFeedback() {

        val feedbackFragment: Fragment = FeedbackFragment()

        feedbackFragment.arguments = FeedbackFragment.createArguments(from)

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.feedback_content, feedbackFragment)
            .commitAllowingStateLoss()
    }
}
