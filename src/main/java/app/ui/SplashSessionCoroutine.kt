/*
 * Decides where the splash screen goes next. A live session continues to the next screen. An
 * expired session is renewed, or cleared before the user is sent to login.
 */
package app.ui

import android.content.Intent
import android.widget.Toast
import app.shell.SessionManager
import com.taldetor.app.LoginActivity
import com.taldetor.app.R
import com.taldetor.app.SplashActivity
import kotlinx.coroutines.withTimeoutOrNull

suspend fun splashSessionCoroutine(a: SplashActivity, cached: String) {
    val sessionOutcome = withTimeoutOrNull(2500) {
        a.fetchCurrentUserJob(cached)
    }
    // Only an explicit 401 counts as expired. A timeout after 2500 ms gives null, which also
    // counts as live.
    val live = sessionOutcome?.statusCode != 401
    if (live) {
        // The result of the renewal does not change where the app goes next.
        try {
            SessionManager.renewIfNeeded(a)
        } catch (ignored: Throwable) {
        }
        a.launchAndFinish(a.getNextIntent())
        return
    }
    val ok = try {
        SessionManager.renewToken(a)
    } catch (t: Throwable) {
        false
    }
    if (ok) {
        a.launchAndFinish(a.getNextIntent())
    } else {
        // Renewal failed, so the stored session is dropped before the user is sent to login.
        SessionManager.clearSession(a)
        Toast.makeText(a, R.string.toast_session_expired, Toast.LENGTH_SHORT).show()
        a.launchAndFinish(Intent(a, LoginActivity::class.java))
    }
}
