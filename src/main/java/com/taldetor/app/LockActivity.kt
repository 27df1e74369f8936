/*
 * Shows a lock screen that lets the user in only after a device credential check. Button clicks go
 * to LockClickListener instances indexed 0 to 2, and startAuthFlow chooses between AppUtils'
 * prompt and authenticateUser depending on AppUtils.isDeviceSecure. authenticateUser uses a
 * credential-only BiometricPrompt on API 30 and later, and on older versions the KeyguardManager
 * confirm intent, which is sent with request code 7001 and answered in onActivityResult. Every
 * successful path ends in finishAndOpenMain, which starts MainActivity again only when the lock
 * was opened from the splash flow.
 */
package com.taldetor.app

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import app.shell.AppUtils
import app.shell.BiometricCallback
import app.shell.SessionManager
import app.ui.LockActivityCallback
import app.ui.LockClickListener
import app.util.DelayedAction

class LockActivity : AppCompatActivity(){
    companion object{
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)

        // From API 27 the layout draws behind the system bars and the navigation bar is made
        // transparent; older versions keep the default window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.navigationBarColor = Color.TRANSPARENT
        }

        findViewById<View>(R.id.btn_auth).setOnClickListener(LockClickListener(this, 0))
        findViewById<View>(R.id.btn_exit).setOnClickListener(LockClickListener(this, 1))
        findViewById<View>(R.id.btn_unlock).setOnClickListener(LockClickListener(this, 2))
        findViewById<View>(R.id.btn_auth).post(DelayedAction(6, this))
    }

    override fun onBackPressed() {
        // Back does not finish the activity, so it cannot be used to skip the lock; the whole task
        // moves to the background instead.
        moveTaskToBack(true)
    }

    fun startAuthFlow() {
        if (AppUtils.isDeviceSecure(this)) {
            AppUtils.showBiometricPrompt(
                this,
                getString(R.string.auth_title),
                getString(R.string.auth_subtitle),
                getString(R.string.action_exit),
                null,
                LockActivityCallback(this, 1)
            )
        } else {
            authenticateUser()
        }
    }

    fun authenticateUser() {
        val titleText = getString(R.string.auth_title)
        val subtitleText = getString(R.string.auth_subtitle)
        val successCallback = LockActivityCallback(this, 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val executor = ContextCompat.getMainExecutor(this)
            val biometricCallback = BiometricCallback(successCallback, null, 1)
            val prompt = BiometricPrompt(this, executor, biometricCallback)
            // Only DEVICE_CREDENTIAL is allowed, so the PIN, pattern or password screen is shown
            // rather than a biometric sensor.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(titleText)
                .setSubtitle(subtitleText)
                .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build()
            prompt.authenticate(promptInfo)
        } else {
            val km = (getSystemService(KEYGUARD_SERVICE) as? KeyguardManager)
            if (km != null && km.isDeviceSecure) {
                @Suppress("DEPRECATION")
                val intent = km.createConfirmDeviceCredentialIntent(titleText, subtitleText)
                if (intent != null) {
                    // A failed launch is ignored and the lock screen stays open
                    runCatching {
                        startActivityForResult(intent, 7001)
                    }
                    // Returning here, whether or not the launch worked, keeps the fallback below
                    // from turning the lock off.
                    return
                }
            }
            // No secure lock on the device: turn the lock off and let the user through
            SessionManager.setBiometricLock(this, false)
            Toast.makeText(this, R.string.auth_unavailable, Toast.LENGTH_SHORT).show()
            finishAndOpenMain()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed credential unlocks; a cancelled or failed check leaves this screen in
        // place.
        if (requestCode == 7001 && resultCode == RESULT_OK) {
            finishAndOpenMain()
        }
    }

    fun finishAndOpenMain() {
        // Only a launch tagged from=splash starts MainActivity in a new, cleared task; any other
        // launch just finishes this activity.
        if (intent?.getStringExtra("from") == "splash") {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
        finish()
    }
}
