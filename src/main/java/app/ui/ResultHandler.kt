/*
 * Callback that reacts to a boolean session-check result, with `kind` choosing the reaction. Kind
 * 0 does nothing while `tokenCheckBusy` is set; it re-injects the token or restarts session sync.
 * Kind 1 posts a UI task to the web view or restarts sync. Other kinds log out on true, and on
 * false retry sync only when saved credentials exist.
 */
package app.ui

import com.taldetor.app.MainActivity
import app.shell.SessionManager

class ResultHandler(val host: MainActivity, val kind: Int) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        when (kind) {
            0 -> {
                if (!host.tokenCheckBusy) {
                    if (result && SessionManager.isLoggedIn(host)) {
                        val tok = SessionManager.getToken(host)
                        // The token is not re-injected while `bootActive` is set.
                        if (tok != null && !host.bootActive) {
                                host.injectSessionAndReload(tok)
                            }
                    } else {
                        host.startSessionSync()
                    }
                }
            }
            1 -> {
                if (result && SessionManager.isLoggedIn(host)) {
                    host.binding.webView.post(UiTask(host, 9))
                } else {
                    host.startSessionSync()
                }
            }
            else -> {
                if (result) {
                    host.logout(true)
                } else {
                    if (SessionManager.isKeepSignedIn(host) && SessionManager.getSavedCredentials(host) != null && !host.sessionSyncStarted) {
                        // Clears the busy flag so kind 0 handlers stop skipping their work once
                        // sync restarts.
                        host.tokenCheckBusy = false
                        host.startSessionSync()
                    } else {
                        host.logout(true)
                    }
                }
            }
        }
    }
}
