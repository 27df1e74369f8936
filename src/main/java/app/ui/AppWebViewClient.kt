/*
 * Routes WebView navigation events into MainActivity's shared fields and drives its boot, retry
 * and session logic. Page start clears pageLoaded and currentUrl, and commit sets them again.
 * Commit and finish both pass the URL to handleBootPage, inject the nav script and look at
 * localStorage for a token. failCount is shared by the probe-URL redirect to /app and the
 * shell-path token read, which caps them at three together until a finished /app load resets it.
 * Main-frame errors fall back to robots.txt during the boot probe, to /app for a pending path, and
 * otherwise to the error screen.
 */
package app.ui

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.shell.ServerConfig
import app.shell.SessionManager
import com.taldetor.app.MainActivity

class AppWebViewClient(private val activity: MainActivity) : WebViewClient() {

    /**
     * Both overloads defer to the same activity check. Returning true stops the WebView from
     * loading the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        activity.shouldOverrideUri(request.getUrl())

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        activity.shouldOverrideUri(Uri.parse(url))

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        // Every SSL error cancels the request, so a page with a certificate error never loads.
        handler?.cancel()
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Resetting this lets the legacy onReceivedError tell a failure before anything rendered
        // from one after commit.
        activity.pageLoaded = false
        activity.currentUrl = null
        activity.binding.progressBar.visibility = View.VISIBLE
        // The loading overlay is hidden on every page start, whatever its state was.
        activity.binding.loadingOverlay.visibility = View.GONE
    }

    override fun onPageCommitVisible(view: WebView, url: String?) {
        activity.pageLoaded = true
        activity.currentUrl = url
        activity.handleBootPage(url, finished = false)

        // Outside the boot phase a committed probe URL is sent on to /app, at most three times.
        if (!activity.bootActive && MainActivity.isBootProbeUrl(url) && (activity.failCount < 3)) {
            // This counter is shared with onPageFinished's redirect and token read, so all of them
            // count toward the same limit of three.
            activity.failCount++
            activity.navigateToPath("app", userInitiated = true)
        }

        // Once /app commits while a history reset is pending, clear the back history.
        if (activity.bootPending && (url != null && url.contains("/app"))) {
            activity.bootPending = false
            // clearHistory drops the entries behind the committed /app page, so Back cannot return
            // to pages loaded before it.
            activity.binding.webView.clearHistory()
        }

        activity.injectNavScript(url)
        // Session restore is skipped while a pending path is set. The error handler clears
        // pendingPath if that navigation fails.
        if (activity.pendingPath == null) {
            activity.restoreSession()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // A null URL skips every step below, including handleBootPage.
        if (url == null) return
        activity.handleBootPage(url, finished = true)

        // Reaching /app resets the retry counter.
        if ((url != null && url.contains("/app"))) {
            activity.failCount = 0
            // With a stored native token, ask the page whether it holds a token too.
            val stored = SessionManager.getToken(activity)
            if (stored != null) {
                // The script returns a boolean, true when cp_token is in localStorage. A storage
                // access error yields false.
                val probe = "(function(){try{return !!localStorage.getItem('cp_token')}catch(e){return false}})()"
                activity.binding.webView.evaluateJavascript(probe, MainJsValueCallback(activity, 1))
            }
            if (activity.pendingUpgrade) {
                // The flag is cleared before posting, so a later /app finish does not queue the
                // task again. The task runs 400 ms later.
                activity.pendingUpgrade = false
                activity.binding.webView.postDelayed(
                    UiTask(activity, 13),
                    400,
                )
            }
        }

        // The nav script is injected on both commit and finish of the same URL.
        activity.injectNavScript(url)

        // With a stored token, a bare shell path (no fragment or query) reads the
        // page's token and hands it to the callback along with the native one.
        val token = SessionManager.getToken(activity)
        if (token != null && activity.failCount < 3) {
            val uri = Uri.parse(url)
            // A path ending in /fa/ trims to /fa, and a bare / trims to empty, so both count as
            // shell paths. Any fragment or query, as in /fa?x=1, skips the read.
            val path = (uri.path ?: "/").trimEnd('/')
            val hasDeepQuery = !(uri.fragment ?: "").isBlank() || !(uri.query ?: "").isBlank()
            val shellPath = path.isEmpty() || path == "/fa" || path == "/index.html"
            if (!hasDeepQuery && shellPath) {
                // The counter is raised before the asynchronous read, so repeated finishes on the
                // shell stop after three tries even if no callback arrives.
                activity.failCount++
                activity.binding.webView.evaluateJavascript(
                    "(function(){try{return localStorage.getItem('cp_token')}catch(e){return null}})()",
                    ResultCallback(1, activity, token),
                )
            }
        }

        // This check sees failCount after any increment above, so the token read and this redirect
        // together stay within three.
        if (!activity.bootActive && MainActivity.isBootProbeUrl(url) && (activity.failCount < 3)) {
            activity.failCount++
            activity.navigateToPath("app", userInitiated = true)
        }
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: android.webkit.RenderProcessGoneDetail,
    ): Boolean {
        // Recreating the activity builds a new WebView, and true reports the crash as handled.
        // During teardown, false leaves the system to end the app process.
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.recreate()
            return true
        }
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        // This legacy callback shows the error screen only if nothing has committed since the last
        // onPageStarted.
        if (!activity.pageLoaded) {
            activity.showError()
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (request.isForMainFrame) {
            // During the boot probe, a failing probe URL falls back to robots.txt once.
            if (activity.bootActive && (activity.bootState == MainActivity.LOADING_BOOT_STATE) && !activity.probeRobots && MainActivity.isBootProbeUrl(request.getUrl().toString())) {
                // probeRobots is set first, so an error on robots.txt itself falls through to the
                // branches below instead of retrying.
                activity.probeRobots = true
                activity.binding.webView.loadUrl("${ServerConfig.BASE_URL}/robots.txt")
                return
            }
            // A failed pending navigation falls back to /app.
            if (activity.pendingPath != null) {
                activity.pendingPath = null
                activity.webLoaded = true
                // Setting bootPending makes the /app commit in onPageCommitVisible clear the
                // history.
                activity.bootState = MainActivity.INITIAL_STATE
                activity.bootPending = true
                activity.binding.webView.loadUrl("${ServerConfig.BASE_URL}/app")
            } else {
                activity.showError()
            }
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // Only main-frame HTTP errors on a boot probe URL are acted on. All other HTTP errors are
        // ignored here.
        if (request.isForMainFrame) {
            if (activity.bootActive && (activity.bootState == MainActivity.LOADING_BOOT_STATE) && !activity.probeRobots && MainActivity.isBootProbeUrl(request.getUrl().toString())) {
                activity.probeRobots = true
                // Unlike onReceivedError, this fallback runs through a UiTask posted to the
                // WebView rather than a direct loadUrl.
                activity.binding.webView.post(
                    UiTask(activity, 12),
                )
                return
            }
        }
    }
}
