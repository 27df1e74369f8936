/*
 * Tries to renew the stored token and returns false instead of throwing on any error.
 */
package app.ui

import app.shell.SessionManager
import com.taldetor.app.SplashActivity

suspend fun splashAuthCoroutine(a: SplashActivity): Boolean {
    return try {
        // Attempt to renew the token
        SessionManager.renewToken(a)
    } catch (t: Throwable) {
        false
    }
}
