/*
 * Compares a token read from the page's JavaScript with the app's token. Kind 0 re-injects the
 * session and reloads when the two differ. Any other kind posts a load of /app on a match, or
 * starts a login check otherwise.
 */
package app.ui

import android.webkit.ValueCallback
import com.taldetor.app.MainActivity

class ResultCallback(
    private val kind: Int,
    private val activity: MainActivity,
    private val token: String
) : ValueCallback<String?> {

    override fun onReceiveValue(value: String?) {
        val currentTokenInWeb = value
        if (kind == 0) {
            val currentToken = parseJsResult(currentTokenInWeb)
            if (currentToken != token) {
                activity.injectSessionAndReload(token)
            }
            return
        }
        val isDashboard =
            parseJsResult(currentTokenInWeb) == token
        if (isDashboard) {
            activity.binding.webView.post(UiTask(activity, 5))
        } else {
            activity.checkLogin(ResultHandler(activity, 1))
        }
    }

    /** Reads a JavaScript result as a token; the literal "null" and empty values count as absent. */
    private fun parseJsResult(result: String?): String? {
        if (result == null) {
            return null
        }
        // Example: the raw result "abc" with its quotes becomes abc, while "" and an unquoted null
        // both yield null.
        val unwrapped = result.trim().removeSurrounding("\"")
        return if (unwrapped != "null" && unwrapped.length > 0) unwrapped else null
    }
}
