/*
 * Runs as the coroutine block for Google sign-up. It gets a Google credential, then sends its ID
 * token with the UI language and an optional referral code to loginWithGoogle. On success it saves
 * the session and plays the success animation. Every other path clears the loading state and,
 * except for a user cancel, shows an error.
 */
package app.ui

import androidx.appcompat.app.AppCompatDelegate
import app.shell.AppUtils
import app.shell.AuthOutcome
import app.shell.Ok
import app.shell.ServerConfig
import app.shell.SessionManager
import com.taldetor.app.R
import com.taldetor.app.SignupActivity
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

class SignupSubmitCoroutine(
    private val activity: SignupActivity,
    private val clientId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val googleUser = SessionManager.getGoogleCredential(activity, clientId)
        val idToken = googleUser.idToken
        if (idToken == null) {
            // A user cancel only clears loading and shows no message.
            when (googleUser.errCode) {
                "canceled"    -> { activity.setGoogleLoading(false); return }
                "unavailable" -> { activity.setGoogleLoading(false); activity.showError(activity.getString(R.string.error_google_network)); return }
                "noaccount"   -> { activity.setGoogleLoading(false); activity.showError(activity.getString(R.string.error_google_no_account)); return }
                else -> {
                    activity.setGoogleLoading(false)
                    val msg = googleUser.errDetail
                    activity.showError(when {
                        // The exact detail "code 10" gets its own config message. Any other detail
                        // is put into the backend message as its format argument.
                        msg == "code 10" -> activity.getString(R.string.error_google_config)
                        msg != null      -> activity.getString(R.string.error_google_backend, msg)
                        else             -> activity.getString(R.string.error_google_generic)
                    })
                    return
                }
            }
        }
        // A missing or blank referral code is sent as null, never as an empty string.
        val referral = activity.binding.referralInput.text?.toString()?.trim().orEmpty()
            .let { if (it.isBlank()) null else it }
        // For example, "fa-IR" gives fa and "en-US" gives en. An empty app locale list falls back
        // to the system default.
        var tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        if (tags.isBlank()) {
            tags = Locale.getDefault().toLanguageTag()
        }
        val lang = if (tags.startsWith("fa")) "fa" else "en"
        val auth = SessionManager.loginWithGoogle(ServerConfig.BASE_URL, idToken, lang, referral)
        when (auth) {
            is Ok -> {
                // On success loading is not cleared, so the indicator stays on while the success
                // animation plays.
                SessionManager.saveSession(activity, auth.token, auth.user)
                AppUtils.onSignedIn(activity)
                activity.playSuccessAnimation()
            }
            is AuthOutcome.Failure -> {
                activity.setGoogleLoading(false)
                // The fallback uses the server message only when it is non-blank. A null or ""
                // message gives the generic text.
                activity.showError(when (auth.errorCode) {
                    "BANNED" -> activity.getString(R.string.error_account_banned)
                    "TOKEN"  -> activity.getString(R.string.error_google_generic)
                    "NET"    -> activity.getString(R.string.error_network)
                    else     -> auth.message?.takeIf { !it.isBlank() } ?: activity.getString(R.string.error_google_generic)
                })
            }
            else -> activity.setGoogleLoading(false)
        }
    }
}
