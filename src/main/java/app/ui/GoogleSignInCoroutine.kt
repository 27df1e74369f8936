/*
 * Completes Google sign-in in two steps. It first asks SessionManager for a Google credential and
 * turns a missing token into either a silent stop or an error message. It then sends the token
 * with a UI language to the server. Success saves the session, runs post-login setup and sync, and
 * plays the success animation. Every other outcome clears the Google loading state, and most of
 * them also show an error.
 */
package app.ui

import androidx.appcompat.app.AppCompatDelegate
import app.shell.AppUtils
import app.shell.AuthOutcome
import app.shell.Ok
import app.shell.ServerConfig
import app.shell.SessionManager
import com.taldetor.app.LoginActivity
import com.taldetor.app.R
import java.util.Locale

suspend fun googleSignInCoroutine(a: LoginActivity, idToken: String) {
    val out = SessionManager.getGoogleCredential(a, idToken)
    val token = out.idToken
    if (token == null) {
        val c = out.errCode
        when {
            // A cancel only clears the loading state and shows no error.
            c == "canceled" -> { a.setGoogleLoading(false); return }
            c == "unavailable" -> { a.setGoogleLoading(false); a.showError(a.getString(R.string.error_google_unavailable)); return }
            c == "noaccount" -> { a.setGoogleLoading(false); a.showError(a.getString(R.string.error_google_no_account)); return }
            else -> {
                a.setGoogleLoading(false)
                val detail = out.errDetail
                val msg = when {
                    // A detail of exactly "code 10" gets its own message, and any other non-null
                    // detail is put into the generic message.
                    detail == "code 10" -> a.getString(R.string.error_google_sha)
                    detail != null -> a.getString(R.string.error_google_generic, detail)
                    else -> a.getString(R.string.error_google_failed)
                }
                a.showError(msg)
                return
            }
        }
    }
    val tag = AppCompatDelegate.getApplicationLocales().toLanguageTags().ifBlank { Locale.getDefault().toLanguageTag() }
    // Any tag starting with "fa", such as "fa-IR", sends "fa", while "en-US" or "de" send "en".
    // With no app locale set, the device locale is used.
    val lang = if (tag.startsWith("fa")) "fa" else "en"
    val res = SessionManager.loginWithGoogle(ServerConfig.BASE_URL, token, lang, null)
    when (res) {
        is Ok -> {
            SessionManager.saveSession(a, res.token, res.user)
            // Failures in setup or sync are swallowed, so the saved session still leads to the
            // success animation.
            try { AppUtils.postLoginSetup(a) } catch (ignored: Throwable) { }
            try { AppUtils.postLoginSync(a) } catch (ignored: Throwable) { }
            LoginActivity.showSuccessAnimation(a)
        }
        is AuthOutcome.Failure -> {
            a.setGoogleLoading(false)
            val msg = when (res.errorCode) {
                "BANNED" -> a.getString(R.string.error_account_suspended)
                "TOKEN" -> a.getString(R.string.error_google_failed)
                "NET" -> a.getString(R.string.error_google_network)
                else -> res.message?.takeIf { it.isNotBlank() } ?: a.getString(R.string.error_google_failed)
            }
            a.showError(msg)
        }
        else -> {
            a.setGoogleLoading(false)
        }
    }
}
