/*
 * Handles clicks on the login screen, with the constructor flag choosing the action. The actions
 * are a biometric or device-credential check, form submit, a switch to signup, opening the
 * forgot-password page inside MainActivity, and starting Google sign-in in the activity's
 * lifecycleScope. The credential check falls through three steps: a full biometric prompt, then
 * tryBiometricPrompt, then the system confirm-credential screen.
 */
package app.ui

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import app.shell.AppUtils
import app.shell.ServerConfig
import com.taldetor.app.LoginActivity
import com.taldetor.app.MainActivity
import com.taldetor.app.R
import com.taldetor.app.SignupActivity
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Click listener for LoginActivity.
 * @flag 0 = biometric or device-credential prompt
 * @flag 1 = login submit button
 * @flag 2 = switch to signup
 * @flag 3 = forgot password → open in main activity
 * @flag other = launch the sign-in coroutine with the stored value
 */
class LoginClickListener(
    private val activity: LoginActivity,
    private val flag: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (flag) {
            0 -> {
                // When biometrics are available, the prompt gets a cancel label and
                // LoginRefreshAction flag 0. Otherwise tryBiometricPrompt gets no cancel label and
                // flag 1, and its Boolean result decides whether the keyguard fallback runs.
                if (AppUtils.isBiometricAvailable(activity)) {
                    AppUtils.showBiometricPrompt(activity,
                        activity.getString(R.string.login_google_biometric_title),
                        activity.getString(R.string.login_google_biometric_subtitle),
                        activity.getString(android.R.string.cancel),
                        null,
                        LoginRefreshAction(activity, 0)
                    )
                } else if (!AppUtils.tryBiometricPrompt(activity,
                        activity.getString(R.string.login_google_biometric_title),
                        activity.getString(R.string.login_google_biometric_subtitle),
                        null, LoginRefreshAction(activity, 1))
                ) {
                    // Reached only when tryBiometricPrompt returned false. The keyguard intent is
                    // tried only if the device has a lock set.
                    if (AppUtils.isDeviceSecure(activity)) {
                        val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                        // A missing KeyguardManager or a null intent leaves the click with no
                        // effect.
                        val intent = km?.createConfirmDeviceCredentialIntent(
                            activity.getString(R.string.login_google_biometric_title),
                            activity.getString(R.string.login_google_biometric_subtitle)
                        )
                        if (intent != null) {
                            runCatching {
                                // REQ_DEVICE_CREDENTIAL tags the result that comes back to the
                                // activity. A failed launch is swallowed.
                                activity.startActivityForResult(intent, REQ_DEVICE_CREDENTIAL)
                            }
                        }
                    }
                }
            }
            1 -> activity.submitLogin()
            2 -> {
                activity.startActivity(Intent(activity, SignupActivity::class.java))
                // Called right after startActivity so that the custom animation applies to this
                // switch.
                activity.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_up)
            }
            3 -> {
                // toLanguageTags gives a comma-separated list, so only the first tag's prefix
                // matters. For example, "fa-IR,en" gives fa and "de-DE" gives en. An empty list
                // falls back to the system default.
                var tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
                if (tags.isBlank()) {
                    tags = Locale.getDefault().toLanguageTag()
                }
                val lang = if (!tags.startsWith("fa")) "en" else "fa"
                activity.startActivity(Intent(activity, MainActivity::class.java)
                    .putExtra("openUrl", "${ServerConfig.BASE_URL}/forgot-password?lang=$lang")
                )
            }
            else -> {
                val clientId = activity.googleClientId
                // A null googleClientId shows the generic error instead of starting the sign-in
                // coroutine.
                if (clientId == null) {
                    activity.showError(activity.getString(R.string.error_google_generic))
                } else {
                    activity.binding.errorText.visibility = View.GONE
                    activity.setGoogleLoading(true)
                    // lifecycleScope cancels the sign-in coroutine when the activity is destroyed.
                    // The error text is hidden and loading is shown before it starts.
                    activity.lifecycleScope.launch { googleSignInCoroutine(activity, clientId) }
                }
            }
        }
    }

    companion object {
        /**
         * Request code that pairs the device-credential launch with its result.
         */
        internal const val REQ_DEVICE_CREDENTIAL = 7002
    }
}
