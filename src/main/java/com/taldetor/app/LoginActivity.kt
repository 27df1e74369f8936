/*
 * Runs the sign-in screen: onCreate inflates the binding, plays an entrance animation, prefills
 * the email and wires the buttons, keyboard action and version label to listeners and coroutines.
 * submitLogin checks the email and password, puts the sign-in button into its loading state and
 * hands the credentials to loginRequestCoroutine. The button's enabled flag is the shared state
 * that blocks a second submit. showSuccessAnimation, goToMain and a successful device-credential
 * result all end in the main screen replacing this one, and buildDiagnostics builds a text report
 * from session preferences and device details.
 */
package com.taldetor.app

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Patterns
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import databinding.LoginBinding
import kotlinx.coroutines.launch
import app.shell.AppUtils
import app.shell.ServerConfig
import app.shell.SessionManager
import shell.GoogleSignInSupport
import app.ui.EditorActionHandler
import app.ui.LoginClickListener
import app.ui.LoginRunnable
import app.ui.LongClickHandler
import app.ui.loginGoogleRowCoroutine
import app.ui.loginRequestCoroutine

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so any method that reads it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: LoginBinding

    /** The Google client id that the Google row's check stores and the Google button reads. */
    var googleClientId: String? = null

    companion object {
        const val initialFlag = 0

        @JvmStatic
        fun openVerify(activity: LoginActivity, mode: String, target: String) {
            // Unlike goToMain, this does not finish the login screen, so going back returns to it.
            activity.startActivity(Intent(activity, VerifyActivity::class.java)
                .putExtra("mode", mode).putExtra("target", target))
            activity.overridePendingTransition(R.anim.fz_fade_in, R.anim.fz_fade_out)
        }

        @JvmStatic
        fun showSuccessAnimation(activity: LoginActivity) {
            // With animations off, the badge, haptic tap and 700 ms wait are all skipped, but the
            // loading state is still cleared before navigating.
            if (!SessionManager.animationsEnabled(activity)) {
                activity.setLoading(false)
                activity.goToMain()
                return
            }
            activity.setLoading(false)
            activity.binding.apply {
                SessionManager.stopBreathing(heroCore)
                // Each success view is set to a start state (alpha 0, scale 0.4, offset 12) before
                // animating, so it runs from the same point every time.
                successBadge.visibility = View.VISIBLE
                successBadge.alpha = 0f
                successBadge.animate().alpha(1f).setDuration(160).start()
                SessionManager.pulseRing(successRing)
                successIcon.scaleX = 0.4f
                successIcon.scaleY = 0.4f
                successIcon.animate().scaleX(1f).scaleY(1f)
                    .setDuration(380).setInterpolator(OvershootInterpolator(1.7f)).start()
                successMessage.alpha = 0f
                successMessage.translationY = 12f
                // The 120 ms start delay makes the message rise while the icon is still
                // overshooting.
                successMessage.animate().alpha(1f).translationY(0f)
                    .setStartDelay(120).setDuration(300).start()
            }
            // runCatching absorbs any exception from getting or using the vibrator, so the
            // navigation posted below still runs.
            runCatching {
                val v = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (v != null) {
                    // API 26 and up take the VibrationEffect.createOneShot(18) form; older releases
                    // only have the plain duration overload, both 18 ms.
                    if (Build.VERSION.SDK_INT >= 26) {
                        v.vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        v.vibrate(18)
                    }
                }
            }
            // 700 ms covers the longest animation, the message's 120 + 300 = 420 ms, before the
            // main screen opens.
            Handler(activity.mainLooper).postDelayed({ activity.goToMain() }, 700)
        }
    }

    /** After the Google row's identity prompt succeeds: continues with Google as its button does. */
    fun continueWithGoogle() {
        // Going through the button's own listener keeps both Google entry points on the same code.
        binding.btnGoogle.performClick()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for REQ_DEVICE_CREDENTIAL leads to the main screen; anything else
        // leaves login open.
        if (requestCode == LoginClickListener.REQ_DEVICE_CREDENTIAL && resultCode == RESULT_OK) {
            goToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With true, content is laid out inside the system bars rather than behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        binding = LoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Brand entrance: hero core pops in, then the header, form and links
        // rise in a stagger.
        SessionManager.popIn(binding.heroCore, 0L, 0.55f)
        // The runnable is posted 720 ms after the hero pop-in starts.
        Handler(mainLooper).postDelayed(
            LoginRunnable(this, 1), 720
        )
        SessionManager.staggerIn(
            arrayOf<View>(
                binding.wordmark, binding.heroTagline, binding.titleText, binding.subtitleText,
                binding.formCard, binding.btnForgot, binding.createRow
            )
        )
        SessionManager.attachPressFeedback(binding.btnSignIn)
        SessionManager.attachPressFeedback(binding.btnCreate)
        SessionManager.attachPressFeedback(binding.btnForgot)
        binding.versionText.text = getString(R.string.login_version, "2.5.0")

        // Pre-fill from the intent, else saved credentials.
        val prefillEmail = intent?.getStringExtra("prefill_email")?.takeIf { it.isNotBlank() }
            ?: SessionManager.getSavedCredentials(this)?.first
        // A missing or blank extra falls back to the saved email; when either gives one, focus
        // moves to the password field.
        if (prefillEmail != null) {
            binding.emailInput.setText(prefillEmail)
            binding.passwordInput.requestFocus()
        }
        // The checkbox starts from the stored keep-signed-in flag.
        binding.rememberCheckbox.isChecked = SessionManager.isKeepSignedIn(this)

        // Long-press the version label to open the error report sheet (diagnostics, live test,
        // copy, share).
        binding.versionText.setOnLongClickListener(LongClickHandler(this, 0))

        binding.passwordInput.setOnEditorActionListener(EditorActionHandler(this, 0))
        binding.btnSignIn.setOnClickListener { submitLogin() }
        binding.btnCreate.setOnClickListener(LoginClickListener(this, 2))
        binding.btnForgot.setOnClickListener(LoginClickListener(this, 3))
        binding.btnGoogle.setOnClickListener(LoginClickListener(this, 4))
        SessionManager.attachPressFeedback(binding.btnGoogle)
        // Launched in lifecycleScope, so the coroutine is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { loginGoogleRowCoroutine(this@LoginActivity) }
        // The row is shown only when the setting enables it and a native or browser route exists;
        // with only the browser route, its text changes to the browser label. Otherwise its
        // visibility and listener are left as the layout has them.
        if (AppUtils.isGoogleRowEnabled(this) &&
            (GoogleSignInSupport.isNativeAvailable(this) || GoogleSignInSupport.isBrowserAvailable(this))
        ) {
            if (!GoogleSignInSupport.isNativeAvailable(this)) {
                binding.googleRowText.text = getString(R.string.google_row_browser)
            }
            binding.googleRow.visibility = View.VISIBLE
            binding.googleRow.setOnClickListener(LoginClickListener(this, 0))
        }
    }

    fun submitLogin() {
        // The enabled flag cleared by setLoading(true) doubles as the in-flight guard.
        if (!binding.btnSignIn.isEnabled) return
        val email = binding.emailInput.text?.toString()?.trim().orEmpty()
        val password = binding.passwordInput.text?.toString().orEmpty()
        if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.login_error_email)); SessionManager.shake(binding.emailLayout); return
        }
        // The password is not trimmed, so a password of only spaces passes this check.
        if (password.isEmpty()) {
            showError(getString(R.string.login_error_pass)); SessionManager.shake(binding.passwordLayout); return
        }
        // The button is disabled before the request starts, and a submit while it is (a tap or the
        // keyboard's Done) returns above, so neither can launch a second request.
        binding.errorText.visibility = View.GONE; setLoading(true)
        lifecycleScope.launch { loginRequestCoroutine(this@LoginActivity, email, password) }
    }

    fun goToMain() {
        // Finishing after the start removes login from the back stack.
        startActivity(Intent(this, MainActivity::class.java).putExtra("postAuth", true))
        overridePendingTransition(R.anim.fz_fade_in, R.anim.fz_fade_out); finish()
    }

    fun setLoading(loading: Boolean) {
        // Dimming to 0.65 and swapping the label to the loading text show that a request is in
        // progress.
        binding.btnSignIn.isEnabled = !loading; binding.btnSignIn.alpha = if (loading) 0.65f else 1f
        binding.btnSignIn.setText(if (loading) R.string.login_loading else R.string.login_button)
        binding.signInSpinner.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun setGoogleLoading(loading: Boolean) {
        // Unlike setLoading, the button text stays the same; only the enabled flag, alpha and
        // spinner change.
        binding.btnGoogle.isEnabled = !loading
        binding.btnGoogle.alpha = if (loading) 0.65f else 1f
        binding.googleSpinner.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * The message stays visible until the next submit that passes both checks hides it.
     */
    fun showError(msg: String) { binding.errorText.text = msg; binding.errorText.visibility = View.VISIBLE }

    /** A compact plain-text snapshot of the app's auth/runtime state. */
    fun buildDiagnostics(): String {
        val prefs = SessionManager.getPrefs(this)
        val token = SessionManager.getToken(this)
        // getCurrentWebViewPackage needs API 26.
        val webViewVer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Any exception here becomes null, which the report prints as "unknown".
            runCatching { android.webkit.WebView.getCurrentWebViewPackage()?.versionName }.getOrNull()
        else null
        // The expiry is treated as seconds since the epoch, so a value of 100 becomes 100000 ms
        // before it is formatted and compared.
        val expiry = token?.let { SessionManager.parseTokenExpiry(it) }
        val tokenState = when {
            token == null -> "none (not signed in)"
            expiry == null -> "present (expiry unknown)"
            else -> {
                // Locale.US fixes the formatting, while the time zone is still the device default.
                val exp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
                    .format(java.util.Date(expiry * 1000L))
                // A token whose expiry is already past is reported as expired rather than valid.
                if (expiry * 1000L < System.currentTimeMillis()) "EXPIRED at $exp" else "valid until $exp"
            }
        }
        val creds = SessionManager.getSavedCredentials(this)
        val credsState = if (creds == null) getString(R.string.diag_creds_none)
                         else getString(R.string.diag_creds_saved, creds.first)
        // This timestamp is read as milliseconds, unlike the token expiry; 0 means none is stored
        // and is shown as "never".
        val lastRenew = prefs.getLong("last_renew_ts", 0L)
        val lastRenewState = getString(
            R.string.diag_last_renew,
            if (lastRenew == 0L) getString(R.string.diag_never)
            else java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(java.util.Date(lastRenew))
        )
        // When no note is stored, the last line shows a placeholder instead.
        val bootNote = prefs.getString("boot_note", null)
        return buildString {
            appendLine("LUMEN Android v2.5.0")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("WebView: ${webViewVer ?: "unknown"}")
            appendLine("Server: ${ServerConfig.BASE_URL}")
            appendLine("Saved session: $tokenState")
            appendLine(credsState)
            appendLine(lastRenewState)
            // append rather than appendLine, so the report has no trailing newline.
            append("Last boot: ${bootNote ?: "(not recorded yet)"}")
        }
    }
}
