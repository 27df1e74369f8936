/*
 * Shows the splash layout, fades and scales in its logo, title and subtitle, then posts a
 * DelayedAction on the main looper after a short pause. runSplashDelay waits at most four seconds
 * for splashAuthCoroutine and then starts whatever getNextIntent returns, finishing this screen.
 * getNextIntent checks onboarding first, then the biometric lock, then login state, so that order
 * decides which screen wins.
 */
package com.taldetor.app

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.viewbinding.ViewBindings
import app.shell.SessionManager
import app.ui.splashAuthCoroutine
import app.util.DelayedAction
import kotlinx.coroutines.withTimeoutOrNull

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash-screen compat library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        val splashRoot = layoutInflater.inflate(R.layout.activity_splash, null, false)
        // missingId always holds the ID being looked up, so the exception below names the exact
        // view that was absent.
        var missingId = 2131362304
        val logo = ViewBindings.findChildViewById<ImageView>(splashRoot, missingId)
        // Each lookup runs only if the previous one found its view, so missingId stops at the
        // first missing one.
        val title = logo?.let {
            missingId = 2131362305
            ViewBindings.findChildViewById<TextView>(splashRoot, missingId)
        }
        val subtitle = title?.let {
            missingId = 2131362306
            ViewBindings.findChildViewById<TextView>(splashRoot, missingId)
        }
        if (logo == null || title == null || subtitle == null) {
            throw NullPointerException(
                "Missing required view with ID: " + splashRoot.resources.getResourceName(missingId)
            )
        }
        setContentView(splashRoot)

        // A duration scale of 0 means the user turned animations off; all fade timings then drop
        // to zero.
        val animOff = Settings.Global.getFloat(
            contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) == 0f
        val base = if (animOff) 0L else 400L
        logo.alpha = 0f
        logo.scaleX = 0.7f
        logo.scaleY = 0.7f
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(base).start()
        title.alpha = 0f
        title.animate().alpha(1f).setStartDelay(if (animOff) 0L else 150L).setDuration(base).start()
        subtitle.animate().alpha(1f).setStartDelay(if (animOff) 0L else 420L).setDuration(base).start()

        // The handoff comes after 1000 ms normally, or after 150 ms when animations are off.
        Handler(Looper.getMainLooper()).postDelayed(
            DelayedAction(8, this),
            if (animOff) 150L else 1000L
        )
    }

    fun getNextIntent(): Intent {
        val prefs = SessionManager.getPrefs(this)
        if (!prefs.getBoolean("onboarding_done", false)) {
            return Intent(this, OnboardingActivity::class.java)
        }
        // If neither biometrics nor a secure credential is available, no lock screen is shown and
        // the user goes straight to MainActivity.
        if (SessionManager.isLoggedIn(this) && SessionManager.isBiometricLockEnabled(this)) {
            // Without usable biometrics the lock needs a secure device credential
            val lockUsable = if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
                val keyguard = ContextCompat.getSystemService(this, KeyguardManager::class.java)
                keyguard != null && keyguard.isDeviceSecure
            } else {
                true
            }
            if (lockUsable) {
                return Intent(this, LockActivity::class.java).putExtra("from", "splash")
            }
        }
        return if (SessionManager.isLoggedIn(this)) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }
    }

    fun launchAndFinish(intent: Intent) {
        startActivity(intent)
        finish()
    }

    suspend fun runSplashDelay() {
        // The coroutine's result is discarded; after 4000 ms it is cancelled and navigation goes
        // ahead anyway.
        withTimeoutOrNull(4000L) { splashAuthCoroutine(this@SplashActivity) }
        launchAndFinish(getNextIntent())
    }

}
