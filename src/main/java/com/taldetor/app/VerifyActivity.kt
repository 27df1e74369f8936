/*
 * Runs the one-time-code screen: it binds the views, chooses email or SMS texts from the intent's
 * mode and target extras, wires the click, text, focus and long-press handlers, and starts the
 * resend countdown. getOtpFields fixes the order of the six boxes. verifyCode joins them and, for
 * a six-character code, launches verifySuccessCoroutine in the lifecycle scope, using isSubmitting
 * to block a second launch. setLoading, showError, getErrorMessage and goToMain are public helpers
 * for the loading state, error display and navigation. timerHandler is shared with the countdown
 * and is cleared when it restarts and when the activity is destroyed.
 */
package com.taldetor.app

import app.binding.VerifyBinding
import app.shell.AuthOutcome
import app.shell.SessionManager
import app.ui.BackPressHandler
import app.ui.InputLambda
import app.ui.LongClickHandler
import app.ui.OtpTextWatcher
import app.ui.VerifyClickHandler
import app.ui.VerifyDelayedRunnable
import app.ui.VerifyFocusKeyboardListener
import app.ui.verifySuccessCoroutine
import app.util.DelayedAction
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.taldetor.app.core.AuroraView
import kotlinx.coroutines.launch

class VerifyActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any view is touched; reading it earlier throws.
     */
    lateinit var binding: VerifyBinding

    /**
     * "email" selects the mail icon and email texts; any other value selects the SMS texts and
     * phone icon.
     */
    var mode: String = "email"
    var target: String = ""
    /**
     * While this is true, verifyCode returns at once, so a new attempt needs it cleared first.
     */
    var isSubmitting = false
    /**
     * Callbacks are removed in startCountdown and onDestroy; both calls do nothing while this is
     * still null.
     */
    var timerHandler: Handler? = null
    /**
     * startCountdown resets this to 60 each time it runs.
     */
    var countdownSeconds = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val verifyRoot = layoutInflater.inflate(R.layout.activity_verify, null, false)
        // Updated before each lookup so the exception can name the first view that is missing.
        var missingId = 2131361879
        // The block returns null at the first missing view and leaves missingId on that ID; the
        // binding is built only if all 21 views are found.
        val boundBinding = run bind@{
            if (ViewBindings.findChildViewById<AuroraView>(verifyRoot, missingId) == null) return@bind null
            missingId = 2131361902
            val btnBack = ViewBindings.findChildViewById<ImageView>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131361918
            val btnResend = ViewBindings.findChildViewById<Button>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131361928
            val btnVerify = ViewBindings.findChildViewById<Button>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131361929
            val btnWrongTarget = ViewBindings.findChildViewById<Button>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362020
            val errorText = ViewBindings.findChildViewById<TextView>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362197
            val otp1 = ViewBindings.findChildViewById<EditText>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362198
            val otp2 = ViewBindings.findChildViewById<EditText>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362199
            val otp3 = ViewBindings.findChildViewById<EditText>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362200
            val otp4 = ViewBindings.findChildViewById<EditText>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362201
            val otp5 = ViewBindings.findChildViewById<EditText>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362202
            val otp6 = ViewBindings.findChildViewById<EditText>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362203
            val otpRow = ViewBindings.findChildViewById<LinearLayout>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362329
            val statusIcon = ViewBindings.findChildViewById<ImageView>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362330
            val statusFrame = ViewBindings.findChildViewById<FrameLayout>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362331
            val statusBackdrop = ViewBindings.findChildViewById<View>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362332
            val statusText = ViewBindings.findChildViewById<TextView>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362412
            val verifyBody = ViewBindings.findChildViewById<TextView>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362413
            val verifyIcon = ViewBindings.findChildViewById<ImageView>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362414
            val verifyIconStage = ViewBindings.findChildViewById<FrameLayout>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362415
            val verifySpamHint = ViewBindings.findChildViewById<TextView>(verifyRoot, missingId) ?: return@bind null
            missingId = 2131362416
            val verifyTitle = ViewBindings.findChildViewById<TextView>(verifyRoot, missingId) ?: return@bind null
            // The root must be a FrameLayout; any other root fails this cast.
            VerifyBinding(
                verifyRoot as FrameLayout, btnBack, btnResend, btnVerify, btnWrongTarget,
                errorText, otp1, otp2, otp3, otp4, otp5, otp6, otpRow, statusIcon,
                statusFrame, statusBackdrop, statusText, verifyBody, verifyIcon,
                verifyIconStage, verifySpamHint, verifyTitle,
            )
        }
        binding = boundBinding ?: throw NullPointerException(
            "Missing required view with ID: " + verifyRoot.resources.getResourceName(missingId)
        )
        setContentView(verifyRoot)

        // A missing mode falls back to email, and a missing target becomes an empty string inside
        // the body text.
        mode = intent.getStringExtra("mode") ?: "email"
        target = intent.getStringExtra("target").orEmpty()
        val isEmail = mode == "email"
        binding.verifyIcon.setImageResource(
            if (isEmail) R.drawable.ic_mail_thin else R.drawable.ic_phone_lg
        )
        binding.verifyTitle.setText(if (isEmail) R.string.verify_title_email else R.string.verify_title_sms)
        binding.verifyBody.text = getString(
            if (isEmail) R.string.verify_body_email else R.string.verify_body_sms,
            target,
        )

        // All four buttons share one handler class; only the second argument differs per button.
        binding.btnBack.setOnClickListener(VerifyClickHandler(this, 0))
        binding.btnWrongTarget.setOnClickListener(VerifyClickHandler(this, 1))
        binding.btnVerify.setOnClickListener(VerifyClickHandler(this, 2))
        binding.btnResend.setOnClickListener(VerifyClickHandler(this, 3))

        // The icon pops first, then the boxes follow 55 ms apart: box 0 starts at 220 ms and box 5
        // at 220 + 5 × 55 = 495 ms.
        if (SessionManager.animationsEnabled(this)) {
            SessionManager.popIn(binding.verifyIconStage, 0L, 0.55f)
            Handler(mainLooper).postDelayed(VerifyDelayedRunnable(this, 0), 640L)
            getOtpFields().forEachIndexed { i, box ->
                SessionManager.popIn(box, 220L + i * 55L, 0.4f)
            }
        }

        // This staggered entrance runs whether or not animations are enabled.
        SessionManager.staggerIn(arrayOf<View>(
            binding.verifyTitle, binding.verifyBody, binding.btnVerify,
            binding.btnResend, binding.verifySpamHint, binding.btnWrongTarget,
        ))
        SessionManager.attachPressFeedback(binding.btnVerify)

        // Registered with this activity as lifecycle owner, so the callback is removed
        // automatically when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, BackPressHandler(this, 2))

        // Each watcher is given its box index so it knows which of the six boxes changed.
        getOtpFields().forEachIndexed { index, field ->
            field.addTextChangedListener(OtpTextWatcher(this, index))
            field.onFocusChangeListener = VerifyFocusKeyboardListener()
        }

        getOtpFields().forEach { field ->
            field.setOnLongClickListener(LongClickHandler(this, 1))
        }

        // Focus goes to the first box before the countdown starts.
        getOtpFields()[0].requestFocus()
        startCountdown()
    }

    /**
     * Builds a new list on each call; this order is the digit order of the submitted code.
     */
    fun getOtpFields(): List<EditText> = listOf(
        binding.otp1, binding.otp2, binding.otp3, binding.otp4, binding.otp5, binding.otp6,
    )

    /**
     * Removing pending callbacks first stops a restart from running two timers at once;
     * DelayedAction then runs immediately on the calling thread.
     */
    fun startCountdown() {
        countdownSeconds = 60L
        binding.btnResend.isEnabled = false
        timerHandler?.removeCallbacksAndMessages(null)
        DelayedAction(3, this).run()
    }

    fun verifyCode() {
        if (isSubmitting) return
        // Joins the boxes in order; for example "1","2","","4","5","6" gives "12456", whose length
        // is 5.
        val code = getOtpFields().joinToString("", transform = { InputLambda.textOf(it) as String })
        // Only a length of exactly six goes on; shorter input returns without any message.
        if (code.length != 6) return
        // The flag is set before the launch so a tap during the coroutine returns early.
        isSubmitting = true
        setLoading(true)
        binding.errorText.visibility = View.GONE
        // lifecycleScope cancels this coroutine if the activity is destroyed.
        lifecycleScope.launch { verifySuccessCoroutine(this@VerifyActivity, code) }
    }

    /**
     * Dims and disables the verify button and swaps its label while loading; passing false
     * restores it.
     */
    fun setLoading(value: Boolean) {
        binding.btnVerify.isEnabled = !value
        binding.btnVerify.alpha = if (value) 0.6f else 1.0f
        binding.btnVerify.setText(if (value) R.string.verify_loading else R.string.verify_btn)
    }

    /**
     * postAuth is passed to MainActivity, and CLEAR_TASK with NEW_TASK empties the back stack, so
     * Back cannot return here.
     */
    fun goToMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("postAuth", true)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        startActivity(intent)
        // The slide transition is applied just after startActivity so it affects this switch.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * Sets the error color on every call and shakes the OTP row to point at the input.
     */
    fun showError(message: String) {
        binding.errorText.text = message
        binding.errorText.setTextColor(ContextCompat.getColor(this, R.color.error_foreground))
        binding.errorText.visibility = View.VISIBLE
        SessionManager.shake(binding.otpRow)
    }

    /**
     * The first matching rule wins: the exact "already_verified", then statusCode -1, then 429,
     * then case-insensitive substring checks in the order listed. For example, "Wrong code, code
     * expired" gives msg_code_wrong because that check comes first. A message matching no rule is
     * returned unchanged.
     */
    internal fun getErrorMessage(exception: AuthOutcome.Failure): String =
        when {
            exception.message == "already_verified" ->
                getString(R.string.error_generic)
            exception.statusCode == -1 ->
                getString(R.string.verify_error_sms_unsupported)
            exception.statusCode == 429 ->
                getString(R.string.verify_error_rate_limited)
            else -> {
                // A null message returns the generic error from the whole function right away.
                val msg: String = exception.message ?: return getString(R.string.error_generic)
                when {
                    msg.contains("Wrong code", ignoreCase = true) ->
                        getString(R.string.msg_code_wrong)
                    msg.contains("expired", ignoreCase = true) ->
                        getString(R.string.msg_code_expired)
                    msg.contains("Too many attempts", ignoreCase = true) ->
                        getString(R.string.verify_error_too_many_attempts)
                    msg.contains("wait a minute", ignoreCase = true) ->
                        getString(R.string.verify_error_twilio_rate_limited)
                    msg.contains("6-digit", ignoreCase = true) ->
                        getString(R.string.msg_code_wrong)
                    msg.contains("Invalid phone or code", ignoreCase = true) ->
                        getString(R.string.msg_code_wrong)
                    msg.contains("Invalid email or code", ignoreCase = true) ->
                        getString(R.string.msg_code_wrong)
                    msg.isBlank() ->
                        getString(R.string.error_generic)
                    else -> msg
                }
            }
        }

    /**
     * Pending timer callbacks are removed before super.onDestroy, so no tick runs against views
     * that have been torn down.
     */
    override fun onDestroy() {
        timerHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
