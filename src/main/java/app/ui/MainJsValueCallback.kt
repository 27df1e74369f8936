/*
 * Handles results of WebView script evaluations by mode: 0 may arm an upgrade, 1 tracks page
 * health, and others compare the page's token with the saved one.
 */
package app.ui

import app.shell.SessionManager
import com.taldetor.app.MainActivity
import android.webkit.ValueCallback

class MainJsValueCallback(
    private val activity: MainActivity,
    private val mode: Int,
) : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {
        when (mode) {
            0 -> {
                // Results arrive JSON-encoded, so a string reads as "\"nav\""; only attempt counts
                // 0 to 2 arm pendingUpgrade.
                if (value == "\"nav\"" && activity.upgradeAttempts < 3) {
                    activity.pendingUpgrade = true
                }
            }
            1 -> {
                val healthy = value?.trim() == "true"
                if (healthy) activity.errorCount = 0
                else if (activity.errorCount < 2) {
                    activity.errorCount++
                    activity.binding.webView.post(UiTask(activity, 6))
                }
            }
            else -> {
                var web: String? = null
                if (value != null) {
                    // A result of "\"abc\"" becomes abc, while a literal null or an empty value
                    // leaves web null.
                    val unquoted = value.trim().removeSurrounding("\"")
                    if (unquoted != "null" && unquoted.isNotEmpty()) web = unquoted
                }
                val native = SessionManager.getToken(activity)
                when {
                    web == null -> activity.checkLogin(ResultHandler(activity, 0))
                    web != native -> activity.restoreSession()
                }
            }
        }
    }
}
