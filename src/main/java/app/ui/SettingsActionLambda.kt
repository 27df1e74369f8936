/*
 * No-argument action for SettingsActivity controls, chosen by an action code. Code 0 toggles the
 * biometric lock. Turning it on needs a biometric prompt or device-credential confirmation, and
 * the actual enabling is done by a code-2 instance of this class. Code 1 flips push alerts and
 * their background work, and handles the Android 13 notification permission.
 */
package app.ui

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import app.shell.AppUtils
import app.shell.SessionManager
import com.taldetor.app.R
import com.taldetor.app.SettingsActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class SettingsActionLambda(private val activity: SettingsActivity, private val action: Int) : () -> Any {

    override fun invoke(): Any {
        when (action) {
            // With neither biometrics nor a secure lock screen available, the user only sees a
            // dialog that offers security settings (SettingsDialogClickListener code 2), and
            // nothing changes.
            0 -> {
                // Biometric toggle
                if (!AppUtils.isBiometricAvailable(activity) && !AppUtils.isDeviceSecure(activity)) {
                    // Device doesn't support security — show a helpful message
                    val dialog = MaterialAlertDialogBuilder(activity)
                    dialog.setTitle(R.string.settings_bio_required_title)
                    dialog.setMessage(R.string.settings_bio_required_desc)
                    dialog.setPositiveButton(R.string.settings_open_security, SettingsDialogClickListener(activity, 2))
                    dialog.setNegativeButton(android.R.string.cancel, null)
                    dialog.show()
                } else if (!SessionManager.isBiometricLockEnabled(activity)) {
                    // Turning ON — require auth
                    val action3 = SettingsActionLambda(activity, 2)

                    val title = activity.getString(R.string.settings_bio_auth_prompt)
                    val desc = activity.getString(R.string.auth_confirm_access_desc)
                    if (AppUtils.isBiometricAvailable(activity)) {
                        val cancel = activity.getString(android.R.string.cancel)
                        // Both prompt paths hand over the code-2 enabling action only after
                        // wrapping it in BiometricCallback.
                        AppUtils.showBiometricPrompt(activity, title, desc, cancel, NoOpCallback.noopFirst, BiometricCallback(action3, 0))
                    } else {
                        // Without biometrics, tryBiometricPrompt reports whether it could show a
                        // prompt. A false result leads to the device-credential fallback.
                        val shown = AppUtils.tryBiometricPrompt(activity, title, desc, NoOpCallback.noopSecond, BiometricCallback(action3, 1))
                        if (!shown) {
                            // Fall back to device credential (PIN/pattern/password)
                            val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                            val authIntent = km?.createConfirmDeviceCredentialIntent(title, desc)
                            if (authIntent != null) {
                                // The flag is raised before the request-code-7100 confirmation
                                // starts. If the launch throws, runCatching swallows the error.
                                activity.awaitingLockConfirmation = true
                                runCatching {
                                    activity.startActivityForResult(authIntent, 7100)
                                }
                            } else {
                                // Device credential not available either — just enable it
                                action3()
                            }
                        }
                    }
                } else {
                    // Turning OFF — no auth needed
                    SessionManager.setBiometricLock(activity, false)
                    // Turning the lock off needs no authentication and takes effect at once.
                    activity.recreate()
                }
            }
            // If the app toggle is on but Android 13+ notification permission is denied, this only
            // opens the system notification settings. Otherwise the stored alerts_push value is
            // inverted.
            1 -> {
                // Alerts toggle
                if (SessionManager.isAlertsPushEnabled(activity) && Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    // App toggle is ON but OS permission is still denied — take user to Android settings
                    activity.openNotificationSettings()
                } else {
                    // Toggle the App Setting
                    val newValue = !SessionManager.isAlertsPushEnabled(activity)
                    SessionManager.getPrefs(activity).edit().putBoolean("alerts_push", newValue).apply()

                    if (newValue) {
                        // Push registration runs before the permission check, so it happens even
                        // when a permission request follows.
                        AppUtils.registerPush(activity)

                        // If Android 13+, check permission. If not granted, request it.
                        if (Build.VERSION.SDK_INT >= 33 &&
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                activity.permissionRequestCode
                            )
                            // The permission-request path returns here, so this call neither
                            // schedules alerts nor recreates the activity.
                            return Unit
                        }
                        AppUtils.scheduleAlerts(activity)
                    } else {
                        // Turning alerts off cancels all unfinished WorkManager work of the app,
                        // not just the alert schedule.
                        WorkManager.getInstance(activity).cancelAllWork()
                    }
                    activity.recreate()
                }
            }
            else -> {
                // Enable biometric lock after successful auth
                SessionManager.setBiometricLock(activity, true)
                // Code 2 is the enabling step that code 0 hands to the prompts, or runs directly
                // when no credential screen exists. After setting the lock, it marks bio as asked
                // and confirms with a toast.
                SessionManager.markBioAsked(activity)
                Toast.makeText(activity, R.string.auth_bio_enabled, Toast.LENGTH_SHORT).show()
                activity.recreate()
            }
        }
        // Every code returns Unit; the Any return type exists only to match the function type.
        return Unit
    }
}
