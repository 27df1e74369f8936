/*
 * Connects WebView chrome events to MainActivity. Load progress drives the progress bar and ends
 * the pull-to-refresh spinner. File chooser requests are handed to the activity's file launcher,
 * and every web permission and geolocation prompt is refused.
 */
package app.ui

import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.taldetor.app.MainActivity

class AppWebChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        activity.binding.progressBar.progress = newProgress
        // At 100 the bar is hidden. It is shown again by AppWebViewClient.onPageStarted on the
        // next load.
        if (newProgress >= 100) {
            activity.binding.progressBar.visibility = View.GONE
            activity.binding.swipeRefresh.isRefreshing = false
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        // A previous chooser callback that is still open is answered with null first, which closes
        // that request as cancelled before the new one is stored.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = filePathCallback
        return try {
            val acceptTypes = fileChooserParams.acceptTypes
            val mimeType = acceptTypes?.firstOrNull { !it.isNullOrBlank() } ?: "*/*"
            activity.fileLauncher.launch(mimeType)
            true
        } catch (e: Exception) {
            // If launching throws, the stored callback is dropped and false is returned, so
            // WebView treats the chooser as not shown.
            activity.fileChooserCallback = null
            false
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // Deny every web permission request; file selection goes through onShowFileChooser.
        request?.deny()
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?,
    ) {
        // Passing false for both the allow and retain flags refuses this origin and does not
        // remember the answer.
        callback?.invoke(origin, false, false)
    }
}
