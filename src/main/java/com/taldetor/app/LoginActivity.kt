package com.taldetor.app

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.util.Patterns
import android.view.View
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.lifecycleScope
import databinding.LoginBinding
import haptic.HapticPattern
import host.ScreenHost
import kotlinx.coroutines.launch
import app.shell.AppUtils
import shell.GoogleSignInSupport
import support.ErrorReporter
import app.ui.LoginClickListener
import app.ui.LoginGoogleRowCoroutine
import app.ui.LoginRequestCoroutine

class LoginActivity : ScreenHost() {

    lateinit var binding: LoginBinding

    var lastEmail: String? = null

    companion object {
        const val initialFlag = 0

        @JvmStatic
        fun openVerify(activity: LoginActivity, mode: String, target: String) {
            activity.startActivity(Intent(activity, VerifyActivity::class.java)
                .putExtra("mode", mode).putExtra("target", target))
            activity.overridePendingTransition(R.anim.fz_fade_in, R.anim.fz_fade_out)
        }

        @JvmStatic
        fun showSuccessAnimation(activity: LoginActivity) {
            // With animations off there is nothing to wait for, so this skips the badge, haptics
            // and delay and navigates at once.
            if (!AppUtils.animationsEnabled(activity)) {
                activity.setLoading(false)
                activity.goToMain()
                return
            }
            activity.setLoading(false)
            activity.binding.apply {
                AppUtils.stopBreathing(heroCore)
                successBadge.visibility = View.VISIBLE
                successBadge.alpha = 0f
                successBadge.animate().alpha(1f).setDuration(160).start()
                AppUtils.rippleView(successRing)
                successIcon.scaleX = 0.4f
                successIcon.scaleY = 0.4f
                successIcon.animate().scaleX(1f).scaleY(1f)
                    .setDuration(380).setInterpolator(OvershootInterpolator(1.7f)).start()
                successMessage.alpha = 0f
                successMessage.translationY = 12f
                successMessage.animate().alpha(1f).translationY(0f)
                    .setStartDelay(120).setDuration(300).start()
            }
            // A missing or failing vibrator must not stop the navigation posted below, so any
            // exception here is swallowed.
            runCatching {
                val v = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (v != null) {
                    // API 26 and up take the HapticPattern.oneShot(18) form; older releases only
                    // have the plain duration overload, both 18 ms.
                    if (Build.VERSION.SDK_INT >= 26) {
                        v.vibrate(HapticPattern.oneShot(18))
                    } else {
                        v.vibrate(18)
                    }
                }
            }
            // The 700 ms wait outlasts the longest entrance above (120 ms delay plus 300 ms on the
            // message), so the user sees the badge settle before leaving.
            Handler(activity.mainLooper).postDelayed({ activity.goToMain() }, 700)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 7002 leads to the main screen; anything else leaves
        // login open.
        if (requestCode == 7002 && resultCode == RESULT_OK) {
            goToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ErrorReporter.configureWindow(window, true)
        binding = LoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Brand entrance: hero core pops in, then the header, form and links
        // rise in a stagger.
        AppUtils.popIn(binding.heroCore, delay = 0, from = 0.55f)
        // Breathing waits 720 ms so it starts only after the pop-in has had time to run.
        Handler(mainLooper).postDelayed(
            { AppUtils.startBreathing(binding.heroCore) }, 720
        )
        AppUtils.fadeInStagger(
            arrayOf(
                binding.wordmark, binding.heroTagline, binding.titleText, binding.subtitleText,
                binding.formCard, binding.btnForgot, binding.createRow
            )
        )
        AppUtils.installTouchFeedback(binding.btnSignIn)
        AppUtils.installTouchFeedback(binding.btnCreate)
        AppUtils.installTouchFeedback(binding.btnForgot)
        binding.versionText.text = getString(R.string.login_version, "2.5.0")

        // Pre-fill from the intent, else saved credentials.
        val prefillEmail = intent?.getStringExtra("prefill_email")?.takeIf { it.isNotBlank() }
            ?: AppUtils.getSavedCredentials(this)?.email
        // With the email known, focus moves straight to the password field.
        if (prefillEmail != null) {
            binding.emailInput.setText(prefillEmail)
            binding.passwordInput.requestFocus()
        }
        binding.rememberCheckbox.isChecked = AppUtils.isKeepSignedIn(this)

        // Long-press the version label to copy diagnostic info.
        binding.versionText.setOnLongClickListener {
            ErrorReporter.copyToClipboard(this, buildDiagnostics(), getString(R.string.diagnostics_copied))
            // Returning true consumes the long-press so no ordinary click follows it.
            true
        }

        binding.passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                submitLogin(); true
            } else false
        }
        binding.btnSignIn.setOnClickListener { submitLogin() }
        binding.btnCreate.setOnClickListener { openVerify(this, "register", "") }
        binding.btnForgot.setOnClickListener { openVerify(this, "reset", "") }
        binding.btnGoogle.setOnClickListener(LoginClickListener(this, 4))
        AppUtils.installTouchFeedback(binding.btnGoogle)
        lifecycleScope.launch(block = LoginGoogleRowCoroutine(this, null))
        // The row appears only when enabled and at least one sign-in route (native or browser)
        // exists.
        if (AppUtils.isGoogleRowEnabled(this) &&
            (GoogleSignInSupport.isNativeAvailable(this) || GoogleSignInSupport.isBrowserAvailable(this))
        ) {
            // Without native support the label switches to the browser wording.
            if (!GoogleSignInSupport.isNativeAvailable(this)) {
                binding.googleRowText.text = getString(R.string.google_row_browser)
            }
            binding.googleRow.visibility = View.VISIBLE
            binding.googleRow.setOnClickListener(LoginClickListener(this, 0))
        }
    }

    fun submitLogin() {
        val email = binding.emailInput.text?.toString()?.trim().orEmpty()
        // The password is not trimmed, so leading or trailing spaces are sent as typed.
        val password = binding.passwordInput.text?.toString().orEmpty()
        // The email is trimmed first; a blank value fails before the pattern check.
        if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.login_error_email)); AppUtils.shakeView(binding.emailLayout); return
        }
        if (password.isEmpty()) {
            showError(getString(R.string.login_error_pass)); AppUtils.shakeView(binding.passwordLayout); return
        }
        // The button is disabled before the request starts, so repeated taps cannot launch a
        // second request.
        binding.errorText.visibility = View.GONE; setLoading(true)
        lifecycleScope.launch(block = LoginRequestCoroutine(this, email, password, null))
    }

    fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java).putExtra("postAuth", true))
        // Finishing keeps Back from returning to the login screen after sign-in.
        overridePendingTransition(R.anim.fz_fade_in, R.anim.fz_fade_out); finish()
    }

    fun setLoading(loading: Boolean) {
        binding.btnSignIn.isEnabled = !loading; binding.btnSignIn.alpha = if (loading) 0.65f else 1f
        binding.btnSignIn.setText(if (loading) R.string.login_loading else R.string.login_button)
        binding.signInSpinner.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun setGoogleLoading(loading: Boolean) {
        binding.btnGoogle.isEnabled = !loading
        binding.btnGoogle.alpha = if (loading) 0.65f else 1f
        binding.googleSpinner.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun showError(msg: String) { binding.errorText.text = msg; binding.errorText.visibility = View.VISIBLE }

    /** A compact plain-text snapshot of the app's auth/runtime state. */
    fun buildDiagnostics(): String {
        val prefs = AppUtils.getPrefs(this)
        val token = AppUtils.getToken(this)
        // getCurrentWebViewPackage needs API 26.
        val webViewVer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Any failure in the lookup is reported as "unknown" rather than breaking the
            // diagnostics text.
            runCatching { android.webkit.WebView.getCurrentWebViewPackage()?.versionName }.getOrNull()
        else null
        val expiry = token?.let { AppUtils.parseTokenExpiry(it) }
        val tokenState = when {
            token == null -> "none (not signed in)"
            expiry == null -> "present (expiry unknown)"
            else -> {
                val exp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
                    .format(java.util.Date(expiry * 1000L))
                // The expiry is in seconds while currentTimeMillis is in milliseconds, so both the
                // label and the comparison scale it by 1000, e.g. 90 becomes 90_000 ms; an expiry
                // equal to now still reads as valid.
                if (expiry * 1000L < System.currentTimeMillis()) "EXPIRED at $exp" else "valid until $exp"
            }
        }
        val creds = AppUtils.getSavedCredentials(this)
        val credsState = if (creds == null) getString(R.string.diag_creds_none)
                         else getString(R.string.diag_creds_saved, creds.email)
        // This timestamp is already in milliseconds and is formatted without scaling; 0 is the
        // "never renewed" marker.
        val lastRenew = prefs.getLong("last_renew_ts", 0L)
        val lastRenewState = getString(
            R.string.diag_last_renew,
            if (lastRenew == 0L) getString(R.string.diag_never)
            else java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(java.util.Date(lastRenew))
        )
        val bootNote = prefs.getString("boot_note", null)
        return buildString {
            appendLine("LUMEN Android v2.5.0")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("WebView: ${webViewVer ?: "unknown"}")
            appendLine("Server: https://api.lumen.example")
            appendLine("Saved session: $tokenState")
            appendLine(credsState)
            appendLine(lastRenewState)
            append("Last boot: ${bootNote ?: "(not recorded yet)"}")
        }
    }
}
