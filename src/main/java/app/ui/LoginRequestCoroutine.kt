package app.ui

import app.shell.AppUtils
import app.shell.AuthFailure
import app.shell.AuthSuccess
import app.shell.EmailVerifyRequired
import app.shell.PhoneVerifyRequired
import app.shell.SessionManager
import app.shell.VerifyRedirect
import com.taldetor.app.LoginActivity
import com.taldetor.app.R

suspend fun loginRequestCoroutine(a: LoginActivity, rawEmail: String, rawPassword: String) {
    val res = SessionManager.api.login("https://service.example", rawEmail, rawPassword)
    when (res) {
        is AuthSuccess -> {
            // ── Login OK → save session ──
            SessionManager.store.saveSession(a, res.token, res.user)
            // Keep signed in and save the credentials only when the "remember me" switch is checked
            if (a.binding.rememberMe.isChecked) {
                SessionManager.store.setKeepSignedIn(a, true)
                SessionManager.store.saveCredentials(a, rawEmail, rawPassword)
            } else {
                // False is written explicitly so a keep-signed-in flag left by an earlier login
                // does not carry over.
                SessionManager.store.setKeepSignedIn(a, false)
            }
            // Setup and sync failures are swallowed so the login still completes.
            try { AppUtils.postLoginSetup(a) } catch (ignored: Throwable) { }
            try { AppUtils.postLoginSync(a) } catch (ignored: Throwable) { }
            a.showSuccessAnimation()
        }

        is EmailVerifyRequired -> {
            // ── Account NOT verified → redirect to verify screen ──
            a.setLoading(false)
            a.openVerify("email", rawEmail)
        }

        is PhoneVerifyRequired -> {
            // ── Phone not verified → redirect to verify screen ──
            a.setLoading(false)
            // Phone verification uses the number from the response; the other verify paths use the
            // typed email.
            a.openVerify("phone", res.phoneRaw)
        }

        is VerifyRedirect -> {
            // ── Other verify redirect ──
            a.setLoading(false)
            // This redirect is handled the same way as email verification.
            a.openVerify("email", rawEmail)
        }

        is AuthFailure -> {
            a.setLoading(false)
            // -1 maps to a network error. Unmapped codes show the server message when it is
            // non-blank, else the generic text.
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
