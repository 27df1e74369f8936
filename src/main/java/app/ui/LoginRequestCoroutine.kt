/*
 * Runs an email-and-password login and routes the user by the outcome. Success saves the session
 * and the remember-me state. Unverified accounts go to the verify screen for email or phone.
 * Failures show a message chosen from the status code. Every path except success clears the
 * loading state itself, because success moves on to the animation instead.
 */
package app.ui

import app.shell.AppUtils
import app.shell.AuthOutcome
import app.shell.NeedPhoneVerify
import app.shell.Ok
import app.shell.ServerConfig
import app.shell.SessionManager
import com.taldetor.app.LoginActivity
import com.taldetor.app.R

suspend fun loginRequestCoroutine(a: LoginActivity, rawEmail: String, rawPassword: String) {
    val res = SessionManager.login(ServerConfig.BASE_URL, rawEmail, rawPassword)
    when (res) {
        is Ok -> {
            // ── Login OK → save session ──
            SessionManager.saveSession(a, res.token, res.user)
            // Keep signed in and save the credentials only when the "remember me" switch is checked
            if (a.binding.rememberCheckbox.isChecked) {
                SessionManager.setKeepSignedIn(a, true)
                SessionManager.saveCredentials(a, rawEmail, rawPassword)
            } else {
                SessionManager.setKeepSignedIn(a, false)
            }
            // Errors in setup or sync are ignored, so the login still completes.
            try { AppUtils.postLoginSetup(a) } catch (ignored: Throwable) { }
            try { AppUtils.postLoginSync(a) } catch (ignored: Throwable) { }
            LoginActivity.showSuccessAnimation(a)
        }

        is AuthOutcome.VerificationRequired -> {
            // ── Account NOT verified → redirect to verify screen ──
            a.setLoading(false)
            LoginActivity.openVerify(a, "email", rawEmail)
        }

        is NeedPhoneVerify -> {
            // ── Phone not verified → redirect to verify screen ──
            a.setLoading(false)
            LoginActivity.openVerify(a, "phone", res.phoneRaw)
        }

        is AuthOutcome.VerifyRedirect -> {
            // ── Other verify redirect ──
            a.setLoading(false)
            // This is handled like the unverified case: the typed email is sent to the email
            // verify screen.
            LoginActivity.openVerify(a, "email", rawEmail)
        }

        is AuthOutcome.Failure -> {
            a.setLoading(false)
            // 401 and 429 get fixed messages and -1 gets the network message. Any other status
            // shows the server's message when it is not blank, and otherwise the generic error.
            val msg = when (res.statusCode) {
                401 -> a.getString(R.string.error_wrong_credentials)
                429 -> a.getString(R.string.error_too_many_attempts)
                -1 -> a.getString(R.string.error_network)
                else -> res.message?.takeIf { it.isNotBlank() } ?: a.getString(R.string.error_generic)
            }
            a.showError(msg)
        }
    }
}
