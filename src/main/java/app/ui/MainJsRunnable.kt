/*
 * Runs js when posted: mode 0 evaluates it in the WebView, and any other mode passes it to
 * injectSessionAndReload.
 */
package app.ui

import com.taldetor.app.MainActivity

class MainJsRunnable(
    private val mode: Int,
    private val activity: MainActivity,
    private val js: String,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> { activity.binding.webView.evaluateJavascript(js, null) }
            else -> { activity.injectSessionAndReload(js) }
        }
    }
}
