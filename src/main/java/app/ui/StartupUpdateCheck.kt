package app.ui

import com.taldetor.app.MainActivity
import app.shell.SessionManager

// Verifies the stored session; if it is still valid, hands the saved token to the web view.
suspend fun startupUpdateCheck(host: MainActivity) {
    // An exception during verification counts as an invalid session.
    val valid = runCatching { SessionManager.verifySession(host) }.getOrDefault(false)
    // Skipped if the activity closed while this call was suspended.
    if (valid && !host.isFinishing && !host.isDestroyed) {
        val token = SessionManager.getToken(host)
        if (token != null) {
            host.binding.webView.post(MainJsRunnable(1, host, token))
        }
    }
}
