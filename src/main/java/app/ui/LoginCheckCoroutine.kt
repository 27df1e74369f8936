/*
 * Renews the session token. On success it shows a re-login toast and posts a UiTask to the
 * WebView; otherwise it logs out. A thrown renewal counts as failure.
 */
package app.ui

import android.widget.Toast
import app.shell.SessionManager
import com.taldetor.app.MainActivity
import com.taldetor.app.R

suspend fun loginCheck(activity: MainActivity) {
    val alive = runCatching { SessionManager.renewToken(activity) }.getOrDefault(false)
    // This flag is cleared on every path, before the outcome is acted on, so a later sync can
    // start.
    activity.sessionSyncStarted = false
    if (activity.isFinishing || !alive || !SessionManager.isLoggedIn(activity)) {
        if (!activity.isFinishing) {
            activity.logout(wipeAll = false)
        }
        return
    }
    Toast.makeText(activity, R.string.expired_relogin, Toast.LENGTH_SHORT).show()
    activity.binding.webView.post(
        UiTask(activity, 11)
    )
}
