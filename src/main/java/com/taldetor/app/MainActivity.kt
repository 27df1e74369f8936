/*
 * Hosts the web app in a WebView and connects it to native Android features. A cold load of /app
 * with a stored token runs a boot sequence: navigateToPath shows an overlay and loads a probe
 * page, handleBootPage writes the session into localStorage and then loads the real target, and
 * finishBoot hides the overlay and runs any queued tab, upgrade and notification work. Injected
 * JavaScript (navScript) lets the native bottom navigation drive the page and reports the page's
 * current tab back through the JavaScript bridge. The activity also downloads and installs app
 * updates, polling download progress on a handler, and on resume it either locks the app again or
 * rechecks the session.
 */
package com.taldetor.app

import android.app.DownloadManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import animation.FloatEndAction
import com.taldetor.app.core.Bridge
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import databinding.MainBinding
import java.io.File
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject
import receivers.ConnectivityListener
import receivers.DownloadReceiver
import app.ui.AppWebChromeClient
import app.ui.AppWebViewClient
import app.ui.BackPressHandler
import app.ui.DispatchTask
import app.ui.DownloadHandler
import app.ui.MainClickListener
import app.ui.MainJsRunnable
import app.ui.MainJsValueCallback
import app.ui.MainResultCallback
import app.ui.NavigationCallback
import app.ui.ResultCallback
import app.ui.UiTask
import app.ui.delayedSessionCheck
import app.ui.loginCheck
import app.ui.startupUpdateCheck
import app.ui.updateDialogShower
import kotlin.jvm.internal.Ref
import progress.ProgressBinding
import app.shell.AppUtils
import app.shell.Release
import app.shell.ServerConfig
import app.shell.SessionManager

/**
 * Native shell around the web app WebView.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any other use; syncNavState checks isInitialized because reading
     * it earlier would throw.
     */
    lateinit var binding: MainBinding
    /**
     * Main-looper handler for boot work: the 9 s watchdog from navigateToPath and the 450 ms
     * fallback from handleBootPage. finishBoot and onDestroy clear every callback on it at once.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    // Network
    var webLoaded = false
    var failCount = 0
    var errorCount = 0

    // Boot animation state
    var bootActive = false         // true until boot finishes
    var bootState = 0              // 0=initial 1=loading /app 2=page-loaded 3=removed
    /**
     * Wall-clock start of the current boot; finishBoot turns the elapsed time into the stored boot
     * note.
     */
    var bootStartMs = 0L
    /**
     * Reset to 0 each time a boot starts, and reported in the boot note when it is not 0.
     */
    var watchdogRecoveries = 0
    /**
     * Incremented once per session-seeding step. loadDeferredUrl ignores any call whose token no
     * longer matches, so work left over from an older boot cannot load a page.
     */
    var loadToken = 0

    // Legacy shared state
    var pageLoaded = false
    /**
     * Read by handleIntent to tell whether the page is already on /app, and by onResume to limit
     * the token check to pages on the base URL.
     */
    var currentUrl: String? = null
    /**
     * Target path held while the probe page loads. A non-null value also stops navigateToPath from
     * starting a second automatic boot.
     */
    var pendingPath: String? = null
    /**
     * Set to true both when a boot starts and when the deferred target is finally loaded.
     */
    var bootPending = false
    var lastEventMs = 0L
    var loadingDialog: BottomSheetDialog? = null
    var networkCallback: ConnectivityListener? = null
    /**
     * Volatile so a write made off the main thread is seen when onResume reads it; while true,
     * onResume skips its localStorage token check.
     */
    @Volatile var tokenCheckBusy = false
    /**
     * One-shot guard: startSessionSync launches loginCheck at most once for the life of this
     * activity.
     */
    @Volatile var sessionSyncStarted = false
    var suppressNavSelection = false
    /**
     * Tab that onResume selects again on the bottom navigation when the item with the fixed id is
     * selected.
     */
    var defaultTabId = R.id.tabDashboard
    var errorSuppressed = false
    var notificationPermissionPending = false
    var deferredPromptsStarted = false

    // Route a specific tab once the boot probe / real /app page has loaded.
    var pendingTabId = 0
    /**
     * Set while an upgrade request waits for the boot or for /app to load; finishBoot consumes it.
     */
    var pendingUpgrade = false
    var upgradeAttempts = 0
    /**
     * Chooses the probe page navigateToPath loads: /robots.txt when true, /blank.html otherwise.
     */
    var probeRobots = false
    var updateBinding: ProgressBinding? = null
    internal var updateInfo: Release? = null
    /**
     * -1 means no download is queued. postUiRefresh stops polling when it finds a negative id.
     */
    var downloadId = -1L
    var apkFileName: String? = null
    /**
     * A second main-looper handler used only for download polling, so clearing boot work on
     * mainHandler does not stop the polling.
     */
    val uiHandler = Handler(Looper.getMainLooper())
    var progressPolling = false
    /**
     * When true, automatic update checks return at once; an openUpdate intent sets it back to
     * false before a manual check.
     */
    var updateChecked = false

    val downloadReceiver = DownloadReceiver(1, this)

    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Both launchers are created as property initializers, which registers them before the
     * activity reaches the started state, as registerForActivityResult requires.
     */
    val fileLauncher = registerForActivityResult(ActivityResultContracts.GetContent(), MainResultCallback(this, 3)::onActivityResult)

    val installLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), MainResultCallback(this, 4)::onActivityResult)

    /**
     * The install block runs once per page (window.__FZN), but __FZN_SYNC runs on every injection,
     * so injecting again only re-reports the current tab. It hides the web navigation on /app and
     * /trackrecord. It wraps showView to report tabs through TaldetorNative.onTab, and wraps logout
     * and clearAuth to call TaldetorNative.webLogout before the page's own handler.
     */
    val navScript = """
(function(){
  if (!window.__FZN) {
    window.__FZN = true;
    var onApp = location.pathname.indexOf('/app') === 0;
    var onRec = location.pathname.indexOf('/trackrecord') === 0;
    if (onApp || onRec) {
      try {
        var st = document.createElement('style');
        st.textContent = "nav{display:none!important}#mobileMenu{display:none!important}" +
          "#fzTabBar{display:none!important}#fzInstall{display:none!important}" +
          "#taldetorIosSheet{display:none!important}body{padding-top:0!important}" +
          ".page-wrap{padding-top:12px!important}" +
          ".fz-flash{animation:fzflash 1.5s ease 1}" +
          "@keyframes fzflash{0%{box-shadow:0 0 0 0 rgba(59,130,246,.55)}" +
          "100%{box-shadow:0 0 0 16px rgba(59,130,246,0)}}";
        (document.head || document.documentElement).appendChild(st);
      } catch (e) {}
    }
    var nat = function(t){ try { TaldetorNative.onTab(t) } catch (e) {} };
    window.fzTop = function(){
      try { window.scrollTo({top:0, behavior:'smooth'}) } catch (e) { window.scrollTo(0,0) }
    };
    window.fzGo = function(t){
      try {
        if (t === 'record') {
          if (location.pathname.indexOf('/trackrecord') === 0) window.fzTop();
          else location.href = '/trackrecord';
          return;
        }
        if (location.pathname.indexOf('/app') !== 0) {
          location.href = (t === 'account') ? '/app?view=account' : '/app';
          return;
        }
        if (typeof showView !== 'function') { location.href = '/app'; return; }
        if (t === 'account') { showView('account'); return; }
        showView('dashboard');
        if (t === 'scanner' || t === 'alerts') {
          var el = document.getElementById(t === 'scanner' ? 'scannerCard' : 'alertsCard');
          if (el) {
            try { el.scrollIntoView({behavior:'smooth', block:'start'}) } catch (e) { el.scrollIntoView() }
            try { el.classList.remove('fz-flash'); void el.offsetWidth; el.classList.add('fz-flash') } catch (e) {}
          }
        }
      } catch (e) { try { location.href = '/app' } catch (e2) {} }
    };
    try {
      if (typeof showView === 'function') {
        var ov = showView;
        window.showView = function(v){
          var r = ov.apply(this, arguments);
          nat(v === 'account' ? 'account' : 'dashboard');
          return r;
        };
      }
    } catch (e) {}
    try {
      ['logout','clearAuth'].forEach(function(fn){
        var orig = window[fn];
        if (typeof orig === 'function') {
          window[fn] = function(){
            try { TaldetorNative.webLogout() } catch (e) {}
            return orig.apply(this, arguments);
          };
        }
      });
    } catch (e) {}
    window.__FZN_SYNC = function(){
      try {
        if (location.pathname.indexOf('/trackrecord') === 0) { nat('record'); return }
        if (location.pathname.indexOf('/app') === 0) {
          var acc = document.getElementById('accountView');
          nat(acc && acc.style.display === 'block' ? 'account' : 'dashboard')
        }
      } catch (e) {}
    };
  }
  try { window.__FZN_SYNC() } catch (e) {}
})();
""".trimIndent()

    companion object {
        // A getter, so ServerConfig.BASE_URL is read again on each access rather than copied once.
        private val BASE_URL get() = ServerConfig.BASE_URL
        const val INITIAL_STATE = 0
        const val LOADING_BOOT_STATE = 1
        private const val FLOAT_TAG = "fz_float_loop"
        const val LOADED_BOOT_STATE = 2
        private const val REMOVED_BOOT_STATE = 3

        private const val EXTRA_START_UPGRADE = "openUpgrade"

        // Matches by substring, so any URL containing /robots.txt or /blank.html counts as a
        // probe, whatever its host or query.
        fun isBootProbeUrl(url: String?): Boolean =
            url != null && (url.contains("/robots.txt") || url.contains("/blank.html"))
    }

    // Boot progress: once the probe page is up, seed localStorage with the
    // session and load the real target; a finished /app page ends the boot.
    fun handleBootPage(url: String?, finished: Boolean) {
        // Nothing happens outside an active boot. Once finishBoot has run, later page events fall
        // through here.
        if (!bootActive || url == null) return
        when (bootState) {
            // In the loading state the probe URL moves the boot on whether or not the page has
            // finished, and the state change to LOADED keeps a second probe event from seeding the
            // session twice.
            LOADING_BOOT_STATE -> {
                if (isBootProbeUrl(url)) {
                    bootState = LOADED_BOOT_STATE
                    // Consumes pendingPath so a later navigateToPath call can start a new
                    // automatic boot.
                    val target = pendingPath ?: "app"
                    pendingPath = null
                    val token = SessionManager.getToken(this)
                    // Without a stored token there is nothing to seed, so the target loads at once
                    // and the boot ends later when the /app page finishes.
                    if (token == null) {
                        binding.webView.loadUrl("$BASE_URL/$target")
                        return
                    }
                    val user = SessionManager.getUser(this)?.toString() ?: "{}"
                    // Only the first language tag counts: "fa-IR,en" gives "fa" and "en-US,fa"
                    // gives "en". An empty application locale list falls back to the system
                    // default.
                    var tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
                    if (tags.isBlank()) {
                        tags = Locale.getDefault().toLanguageTag()
                    }
                    val lang = if (tags.startsWith("fa")) "fa" else "en"
                    // JSONObject.quote turns each value into a quoted, escaped string literal, so
                    // quotes or backslashes in the token or user JSON cannot break the script.
                    val js = """
                        (function(){
                          try{
                            localStorage.setItem('cp_token', ${JSONObject.quote(token)});
                            localStorage.setItem('cp_user', ${JSONObject.quote(user)});
                            localStorage.setItem('cp_lang', ${JSONObject.quote(lang)});
                          }catch(e){}
                        })();
                    """.trimIndent()
                    val bootToken = ++loadToken
                    val done = Ref.BooleanRef()
                    // The script callback and the 450 ms delayed task get the same done flag and
                    // token, the pair loadDeferredUrl checks so that the target loads at most once
                    // whichever comes first.
                    binding.webView.evaluateJavascript(js, NavigationCallback(done, bootToken, this, target))
                    mainHandler.postDelayed(DispatchTask(done, bootToken, this, target), 450L)
                }
            }
            INITIAL_STATE, LOADED_BOOT_STATE -> {
                // Ends the boot on any finished page whose URL contains /app; the probe URL never
                // contains it.
                if (finished && url.contains("/app")) {
                    finishBoot(true)
                }
            }
        }
    }

    // Loads the target once, either after the script ran or on the timeout
    fun loadDeferredUrl(done: Ref.BooleanRef, bootToken: Int, target: String) {
        // The first caller to arrive sets done, so the other becomes a no-op. A token older than
        // loadToken means a newer boot has started and this one is dropped.
        if (!done.element && bootToken == loadToken) {
            done.element = true
            // Marking the web content as loaded stops navigateToPath from starting another
            // automatic boot for a non-user request.
            webLoaded = true
            bootPending = true
            binding.webView.loadUrl("$BASE_URL/$target")
        }
    }

    fun startSessionSync() {
        if (!sessionSyncStarted) {
            sessionSyncStarted = true
            lifecycleScope.launch { loginCheck(this@MainActivity) }
        }
    }

    fun logout(wipeAll: Boolean) {
        // wipeAll picks SessionManager.clearAll over clearSession. Either way every WorkManager
        // job of the app is then cancelled.
        if (wipeAll) {
            SessionManager.clearAll(this)
        } else {
            SessionManager.clearSession(this)
        }
        WorkManager.getInstance(this).cancelAllWork()
        // NEW_TASK with CLEAR_TASK makes the login screen the only activity left in the task, and
        // finish ends this one as well.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    // Navigation / tabs
    fun navigateToTab(tabId: Int) {
        // An id not listed here returns from navigateToTab without running any script.
        val js = when (tabId) {
            R.id.tabDashboard -> "fzGo('dashboard')"
            R.id.tabScanner -> "fzGo('scanner')"
            R.id.tabRecord -> "fzGo('record')"
            R.id.tabAccount -> "fzGo('account')"
            R.id.tab_alerts -> "fzGo('alerts')"
            else -> return
        }
        evaluateWithFallback(js)
    }

    // Boot completion
    fun finishBoot(triggerUpgrade: Boolean) {
        // The guard makes finishBoot run once per boot, whether the page load or the watchdog
        // calls it first.
        if (!bootActive) return
        bootActive = false
        bootState = REMOVED_BOOT_STATE
        // Removes every callback on mainHandler, including the pending watchdog and the 450 ms
        // fallback load.
        mainHandler.removeCallbacksAndMessages(null)
        binding.bootOverlay.visibility = View.GONE
        // Stop the glyph's float loop
        binding.bootGlyph.apply {
            // Clearing the tag also lets a later boot start the float again, because
            // navigateToPath only starts it when the tag differs from FLOAT_TAG.
            tag = null
            animate().cancel()
        }

        // Rounds to tenths of a second: 2345 ms gives 23.45, which rounds to 23, then 23 / 10.0 =
        // 2.3.
        val seconds = Math.round((System.currentTimeMillis() - bootStartMs) / 100.0) / 10.0
        // A false triggerUpgrade stands for a stalled boot. Otherwise the note reads "ok" unless
        // the watchdog had to step in.
        val bootNote = when {
            !triggerUpgrade -> "failed (stalled) after ${seconds}s"
            watchdogRecoveries == 0 -> "ok ${seconds}s"
            else -> "recovered via watchdog x$watchdogRecoveries \u00b7 ${seconds}s"
        }
        SessionManager.getPrefs(this)
            .edit()
            .putString("boot_note", bootNote)
            .apply()

        // Queued work runs only after a normal finish. The delays order it: the tab at 350 ms, the
        // upgrade at 600 ms, the notification at 1600 ms.
        if (triggerUpgrade && pendingTabId != 0) {
            val tabId = pendingTabId
            pendingTabId = 0
            binding.webView.postDelayed({
                navigateToTab(tabId)
            }, 350L)
        }

        if (triggerUpgrade && pendingUpgrade) {
            pendingUpgrade = false
            binding.webView.postDelayed({ triggerUpgrade() }, 600L)
        }

        if (triggerUpgrade) {
            lifecycleScope.launch { startupUpdateCheck(this@MainActivity) }
            binding.webView.postDelayed({ scheduleNotification() }, 1600L)
        }
    }

    // Session restore
    fun restoreSession() {
        // With no stored token nothing is read. Otherwise the page's cp_token is read and handed
        // to ResultCallback along with the stored token.
        val token = SessionManager.getToken(this) ?: return
        binding.webView.evaluateJavascript(
            "(function(){try{return localStorage.getItem('cp_token')}catch(e){return null}})()",
            ResultCallback(0, this, token)
        )
    }

    // Opens the page's upgrade modal when available, else navigates to /app
    fun triggerUpgrade() {
        // Counts every attempt; handleIntent resets the count to 0 for each new upgrade request.
        upgradeAttempts++
        binding.webView.evaluateJavascript(
            "(function(){try{if(typeof handleUpgrade==='function'&&document.getElementById('upgradeModal')){handleUpgrade('premium');return 'ok'}location.href='/app';return 'nav'}catch(e){try{location.href='/app'}catch(e2){};return 'nav'}})()",
            MainJsValueCallback(this, 0)
        )
    }

    fun evaluateWithFallback(js: String) {
        // Any thrown error sends the page to /app. For example, calling fzGo before navScript has
        // been injected throws a ReferenceError, and the page then loads /app.
        binding.webView.evaluateJavascript(
            "try{$js}catch(e){try{location.href='/app'}catch(e2){}}", null
        )
    }

    // Intent handling
    fun handleIntent(intent: Intent?) {
        val openUrl = intent?.getStringExtra("openUrl")
        // Branches are tried in order, so openUrl takes priority over the upgrade, update and
        // deep-link extras. An intent with none of them, or a null intent, loads /app.
        when {
            // Only a URL that isAppUrl accepts is loaded here; any other openUrl value falls
            // through to the later branches.
            openUrl != null && isAppUrl(openUrl) -> binding.webView.loadUrl(openUrl)
            intent?.getBooleanExtra(EXTRA_START_UPGRADE, false) == true -> {
                upgradeAttempts = 0
                when {
                    // Mid-boot: drained when the boot finishes
                    bootActive -> {
                        pendingUpgrade = true
                        pendingTabId = R.id.tabDashboard
                    }
                    // The page is already on /app, so the modal can be opened at once without
                    // queuing.
                    currentUrl?.contains("/app") == true -> triggerUpgrade()
                    else -> {
                        pendingUpgrade = true
                        // Sets pendingUpgrade before navigating so the boot's finishBoot can open
                        // the upgrade afterwards.
                        navigateToPath("app", false)
                    }
                }
            }
            intent?.getBooleanExtra("openUpdate", false) == true -> {
                updateChecked = false
                checkForUpdate(manual = true)
            }
            intent != null && intent.data != null && intent.data?.scheme == "taldetor" -> {
                // Deep link: turn the URI path and query into an in-app navigation
                val uri = intent.data!!
                val path = (uri.path ?: "").trimStart('/')
                val query = if (uri.query != null) "?${uri.query}" else ""
                val target = if (path.isNotBlank()) path + query else "app"
                navigateToPath(target, false)
            }
            else -> navigateToPath("app", false)
        }
    }

    // True only for absolute URLs on the web app's own scheme, host and port
    private fun isAppUrl(url: String): Boolean {
        // An unparsable URL or base gives false. A relative URL has a null scheme and never
        // matches.
        val target = runCatching { URI(url) }.getOrNull() ?: return false
        val base = runCatching { URI(BASE_URL) }.getOrNull() ?: return false
        return target.scheme?.lowercase(Locale.ROOT) == base.scheme?.lowercase(Locale.ROOT) &&
            target.host != null &&
            target.host.lowercase(Locale.ROOT) == base.host?.lowercase(Locale.ROOT) &&
            target.rawUserInfo == null &&
            target.port == base.port
    }

    fun vibrate(durationMs: Int) {
        runCatching {
            // The return inside the inline runCatching block leaves vibrate entirely when no
            // Vibrator is available.
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            // VibrationEffect exists from API 26; older versions use the deprecated duration
            // overload.
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(durationMs.toLong())
            }
        }
    }

    // Writes the session into localStorage, then reloads the current page
    fun injectSessionAndReload(token: String) {
        val user = SessionManager.getUser(this)?.toString() ?: "{}"
        // Uses the same language rule as the boot seeding in handleBootPage, so both paths write
        // the same cp_lang.
        var tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        if (tags.isBlank()) {
            tags = Locale.getDefault().toLanguageTag()
        }
        val lang = if (tags.startsWith("fa")) "fa" else "en"
        val js = """
            (function(){
              try{
                localStorage.setItem('cp_token', ${JSONObject.quote(token)});
                localStorage.setItem('cp_user', ${JSONObject.quote(user)});
                localStorage.setItem('cp_lang', ${JSONObject.quote(lang)});
                var p = location.pathname;
                if(p === '/' || p === '') p = '/app';
                location.replace(p + location.search);
              }catch(e){}
            })();
        """.trimIndent()
        // The script is posted to the WebView's queue rather than run right away.
        binding.webView.post(MainJsRunnable(0, this, js))
    }

    fun installDownloadedApk() {
        // Prefers the name recorded when the download started, then rebuilds it from updateInfo.
        // With neither, the method does nothing.
        val fileName = apkFileName ?: updateInfo?.let { "APP-v${it.versionName}.apk" } ?: return
        var apk: File? = null
        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (dir != null) {
            val candidate = File(dir, fileName)
            // An empty or missing file counts as a failed download, and the update views are
            // reset.
            if (candidate.isFile && candidate.length() > 0L) {
                apk = candidate
            }
        }
        if (apk == null) {
            showDownloadFailed()
            return
        }
        // From API 26 this app needs the user's permission to install packages, so the settings
        // screen opens first and the install must be started again afterwards.
        if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
            // Ask the user to allow installs from this app first
            runCatching {
                startActivity(
                    Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:$packageName"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        } else {
            try {
                // The authority must match a FileProvider declared for this package. Any exception
                // here falls through to the toast.
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
                return
            } catch (e: Exception) {
                // Falls through to the toast below
            }
        }
        // Reached after the settings screen opens and after a failed install attempt; a successful
        // install returns earlier.
        Toast.makeText(this, 2131886526, Toast.LENGTH_SHORT).show()
    }

    // Navigate to path: a cold /app load with a stored token runs behind the
    // boot overlay via a probe page; everything else loads directly.
    fun navigateToPath(path: String, userInitiated: Boolean) {
        val clean = path.trimStart('/')
        // A boot runs only for "app" with a stored token, and then only when the user asked or
        // when nothing has loaded yet and no boot is pending. For example, a second automatic call
        // while a boot is running loads /app directly.
        if (clean == "app" && SessionManager.getToken(this) != null &&
            (userInitiated || (!webLoaded && pendingPath == null))
        ) {
            pendingPath = clean
            bootState = LOADING_BOOT_STATE
            bootActive = true
            // Resets the boot bookkeeping before the probe loads so the boot note describes this
            // run only.
            watchdogRecoveries = 0
            bootStartMs = System.currentTimeMillis()
            bootPending = true
            binding.bootOverlay.visibility = View.VISIBLE
            val glyph = binding.bootGlyph
            // The tag check keeps a second boot from stacking another float animation on the
            // glyph.
            if (SessionManager.animationsEnabled(glyph.context) && glyph.tag != FLOAT_TAG) {
                glyph.tag = FLOAT_TAG
                if (glyph.tag == FLOAT_TAG) {
                    glyph.animate()
                        .translationY(-7f)
                        .setDuration(2600L)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .withEndAction(FloatEndAction(glyph, true, 1))
                        .start()
                }
            }
            // Boot watchdog
            mainHandler.postDelayed(UiTask(this, 1), 9_000L)
            // The probe page gives the WebView a document on the app's own origin, so the session
            // can be written to localStorage before /app loads.
            val probeTarget = if (probeRobots) "/robots.txt" else "/blank.html"
            binding.webView.loadUrl(BASE_URL + probeTarget)
            return
        }
        binding.webView.loadUrl("$BASE_URL/$clean")
    }

    fun showDownloadFailed() {
        // Without open update views nothing is reset or shown.
        val views = updateBinding ?: return
        val actionButton = views.actionButton as Button
        actionButton.isEnabled = true
        actionButton.setText(2131886520)
        actionButton.setOnClickListener(MainClickListener(this, 4))
        views.progress.visibility = View.GONE
        views.status.visibility = View.GONE
        Toast.makeText(this, 2131886522, Toast.LENGTH_SHORT).show()
    }

    // Automatic checks run at most once every 6 hours; manual ones always run
    fun checkForUpdate(manual: Boolean) {
        // Manual checks skip both guards but still record the check time, so they also delay the
        // next automatic check.
        if (!manual) {
            if (updateChecked) return
            val lastCheck = SessionManager.getPrefs(this).getLong("update_last_check_ms", 0L)
            // 21,600,000 ms is six hours. A stored 0 means never checked, which always passes.
            if (System.currentTimeMillis() - lastCheck < 21_600_000L) return
        }
        SessionManager.getPrefs(this).edit()
            .putLong("update_last_check_ms", System.currentTimeMillis())
            .apply()
        lifecycleScope.launch { updateDialogShower(this@MainActivity, manual) }
    }

    fun updateTierBadge() {
        // A null user gives "free". A user without a tier gets "" from optString, and that also
        // maps to FREE.
        val tier = SessionManager.getUser(this)?.optString("tier") ?: "free"
        // "vip" and "enterprise" share the VIP badge; any other value shows FREE.
        val (label, bg, tint) = when (tier) {
            "premium" -> Triple("PREMIUM", 2131230845, 2131099673)
            "vip", "enterprise" -> Triple("VIP", 2131230846, 2131099762)
            else -> Triple("FREE", 2131230844, 2131100455)
        }
        binding.tierBadge.text = label
        binding.tierBadge.setBackgroundResource(bg)
        binding.tierBadge.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, tint)))
        binding.tierBadge.visibility = View.VISIBLE
    }

    // Polls the running update download and mirrors its state in the update views
    fun postUiRefresh() {
        val id = downloadId
        // A negative id means no download, so polling stops without touching the views.
        if (id < 0L) {
            progressPolling = false
            return
        }
        val info = AppUtils.queryDownload(this, id)
        when {
            // A null result from queryDownload is handled like a failed download.
            info == null -> {
                progressPolling = false
                showDownloadFailed()
            }
            info.status == DownloadManager.STATUS_SUCCESSFUL -> {
                progressPolling = false
                updateBinding?.let { views ->
                    val actionButton = views.actionButton as Button
                    actionButton.isEnabled = true
                    actionButton.setText(2131886523)
                    actionButton.setOnClickListener(MainClickListener(this, 5))
                    views.progress.visibility = View.GONE
                    val status = views.status as TextView
                    status.visibility = View.VISIBLE
                    status.setText(2131886528)
                }
            }
            info.status == DownloadManager.STATUS_FAILED -> {
                progressPolling = false
                showDownloadFailed()
            }
            else -> {
                // Known totals only; unknown size keeps the indeterminate bar
                updateBinding?.let { views ->
                    val total = info.totalBytes
                    if (total > 0L) {
                        val bar = views.progress as LinearProgressIndicator
                        bar.isIndeterminate = false
                        val downloaded = info.downloadedBytes
                        // Example: 3,145,728 of 10,485,760 bytes gives 30.0, so 30%, shown as 3.0
                        // of 10.0 MB. coerceIn keeps the value within 0 to 100.
                        val pct = (downloaded * 100.0 / total).toInt().coerceIn(0, 100)
                        bar.setProgressCompat(pct, true)
                        val mb = 1_048_576f
                        (views.status as TextView).text = getString(
                            2131886527, pct, downloaded / mb, total / mb,
                        )
                    }
                }
                // Pending, running and paused states land here and poll again every 700 ms while
                // progressPolling stays true; onDestroy sets it to false.
                if (progressPolling) uiHandler.postDelayed({ postUiRefresh() }, 700L)
            }
        }
    }

    fun scheduleNotification() {
        AppUtils.postNotification(
            applicationContext,
            getString(2131886383),
            getString(2131886382),
            30,
        )
    }

    fun syncNavState() {
        // Returns quietly before onCreate has assigned binding, because reading a lateinit
        // property earlier would throw.
        if (!::binding.isInitialized) return
        binding.webView.post(UiTask(this, 7))
    }

    fun retryLoad() {
        binding.errorLayout.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE
        // Reloads whatever the WebView last had, after hiding the error view.
        binding.webView.reload()
    }

    fun checkLogin(callback: (Boolean) -> Unit) {
        val token = SessionManager.getToken(this)
        // With no stored token the callback is called synchronously with false; otherwise the
        // result arrives later from a coroutine.
        if (token == null) {
            callback(false)
            return
        }
        lifecycleScope.launch { delayedSessionCheck(callback, this@MainActivity, token) }
    }

    // A permission already granted goes the way of a granted request
    fun afterNotificationPermission() = MainResultCallback(this, 4).onActivityResult(true)

    // Only a failed session check reaches the callback; a valid session prompts nothing
    fun runWhenReady(callback: (Boolean) -> Unit) = checkLogin { if (!it) callback(false) }

    fun showError() {
        // While errorSuppressed is true, load errors leave the current views as they are.
        if (errorSuppressed) return
        binding.swipeRefresh.isRefreshing = false
        binding.progressBar.visibility = View.GONE
        binding.errorLayout.visibility = View.VISIBLE
    }

    fun startUpdateDownload() {
        val info = updateInfo ?: return
        val fileName = "APP-v${info.versionName}.apk"
        val url = BASE_URL.trimEnd('/') + info.downloadUrl
        var id = -1L
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType("application/vnd.android.package-archive")
                .setTitle(fileName)
                .setDescription("App")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
            // A malformed URL or a failing enqueue leaves id at -1 and the method stops after the
            // toast.
            id = (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        } catch (e: Exception) {
            // id stays -1 and the failure toast is shown below
        }
        if (id < 0L) {
            Toast.makeText(this, 2131886522, Toast.LENGTH_SHORT).show()
            return
        }
        downloadId = id
        apkFileName = fileName
        updateBinding?.let { views ->
            val actionButton = views.actionButton as Button
            actionButton.isEnabled = false
            actionButton.setText(2131886521)
            val bar = views.progress as LinearProgressIndicator
            bar.visibility = View.VISIBLE
            // With no known size the bar stays indeterminate until postUiRefresh sees a total
            // above 0.
            bar.isIndeterminate = info.sizeBytes <= 0L
            val status = views.status as TextView
            status.visibility = View.VISIBLE
            status.text = ""
        }
        // The flag keeps a second download from starting a second polling loop next to the first.
        if (!progressPolling) {
            progressPolling = true
            uiHandler.postDelayed(UiTask(this, 2), 700L)
        }
    }

    fun shouldOverrideUri(uri: Uri): Boolean {
        // A URI without a scheme is left to the WebView.
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme == "taldetor") {
            val path = (uri.path ?: "").trimStart('/')
            val query = if (uri.query != null) "?${uri.query}" else ""
            navigateToPath(if (path.isBlank()) "app" else path + query, false)
            return true
        }
        // Schemes outside this list, and outside the app scheme, return false so the WebView loads
        // them itself.
        val handled = listOf("mailto", "tel", "sms", "tg", "https", "http", "intent", "market", "bazaar")
        if (scheme !in handled) return false
        val host = uri.host?.lowercase(Locale.ROOT)
        // Falls back to stripping the scheme from BASE_URL if URI parsing fails. Only hosts are
        // compared here, not ports.
        val appHost = (
            runCatching { URI(BASE_URL).host }.getOrNull()
                ?: BASE_URL.removePrefix("https://").removePrefix("http://").trimEnd('/')
            ).lowercase(Locale.ROOT)
        val isAppHost = (scheme == "http" || scheme == "https") && host == appHost
        if (isAppHost) return false
        // Anything that is not the web app's own host opens in an external app
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return true
    }

    fun injectNavScript(url: String?) {
        // Only pages under the base URL that are not the probe get the script; navScript's own
        // guard makes repeated injection just report the tab again.
        val isRealContent = url != null && url.startsWith(BASE_URL.trimEnd('/')) &&
            !isBootProbeUrl(url)
        if (!isRealContent) return
        binding.webView.evaluateJavascript(navScript, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_SECURE is set before the content view exists; onResume sets or clears it again on
        // each return.
        if (SessionManager.getPrefs(this).getBoolean("hide_content", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val settings: WebSettings = binding.webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // JavaScript and DOM storage are on for the web app and its localStorage session, while
        // file and content access stay off.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.setAllowFileAccessFromFileURLs(false)
        settings.setAllowUniversalAccessFromFileURLs(false)
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        val userAgent = settings.userAgentString
        settings.userAgentString = (userAgent ?: "") + " TALDETOR-Android/2.5.0"
        // Caps text zoom at 110: a system zoom of 130 becomes 110, while 90 stays 90.
        if (settings.textZoom > 110) {
            settings.textZoom = 110
        }
        // The name "TaldetorNative" must match the calls made in navScript.
        binding.webView.addJavascriptInterface(Bridge(this), "TaldetorNative")
        binding.webView.webViewClient = AppWebViewClient(this)
        binding.webView.webChromeClient = AppWebChromeClient(this)
        binding.webView.setDownloadListener(DownloadHandler(this))
        binding.bottomNav.setOnItemSelectedListener(MainResultCallback(this, 1))
        binding.bottomNav.setOnItemReselectedListener(MainResultCallback(this, 2))
        binding.headerButton.setOnClickListener(MainClickListener(this, 2))
        updateTierBadge()
        // Called after the bottom navigation listeners are set and the tier badge is shown, so the
        // first navigation starts from a fully set-up screen.
        handleIntent(intent)
        if (intent?.getBooleanExtra("postAuth", false) == true) {
            binding.webView.post(UiTask(this, 8))
        }
        onBackPressedDispatcher.addCallback(this, BackPressHandler(this, 0))
        binding.swipeRefresh.setOnRefreshListener(MainResultCallback(this, 5))
        binding.swipeRefresh.setOnChildScrollUpCallback(MainResultCallback(this, 0))
        binding.retryButton.setOnClickListener(MainClickListener(this, 1))
        runCatching {
            // Registration failures are ignored; onDestroy unregisters inside runCatching as well.
            registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
    }

    override fun onDestroy() {
        // Handler callbacks are cleared before the WebView is destroyed, so no queued boot or
        // polling task touches it afterwards.
        mainHandler.removeCallbacksAndMessages(null)
        progressPolling = false
        uiHandler.removeCallbacksAndMessages(null)
        runCatching { unregisterReceiver(downloadReceiver) }
        runCatching { loadingDialog?.dismiss() }
        loadingDialog = null
        updateBinding = null
        runCatching { binding.webView.destroy() }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent rather than the one the
        // activity started with.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Records when the app went to the background, for the lock check in onResume.
        SessionManager.getPrefs(this).edit().putLong("bg_ts", System.currentTimeMillis()).apply()
    }

    override fun onResume() {
        super.onResume()
        if (SessionManager.getPrefs(this).getBoolean("hide_content", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // A missing bg_ts is 0, and shouldLock then stays false because it requires a stored time
        // above 0.
        val elapsed = System.currentTimeMillis() - SessionManager.getPrefs(this).getLong("bg_ts", 0L)
        // Lock again after more than a minute in the background, if the device can authenticate
        val shouldLock = SessionManager.getPrefs(this).getLong("bg_ts", 0L) > 0L &&
            SessionManager.isBiometricLockEnabled(this) &&
            SessionManager.getPrefs(this).getBoolean("lock_bg", true) &&
            (
                BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS ||
                    (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?)?.isDeviceSecure == true
                ) &&
            elapsed > 60_000L
        if (shouldLock) {
            startActivity(Intent(this, LockActivity::class.java))
        } else if (SessionManager.isLoggedIn(this) && SessionManager.isLoggedIn(this) &&
            !bootActive && !tokenCheckBusy
        ) {
            val url = currentUrl
            if (url != null && url.startsWith(BASE_URL.trimEnd('/'))) {
                binding.webView.evaluateJavascript(
                    "(function(){try{return localStorage.getItem('cp_token')}catch(e){return null}})()",
                    MainJsValueCallback(this, 2)
                )
            }
        }
        if (binding.bottomNav.selectedItemId == 2131362341) {
            // The flag is true only while this selection change runs.
            suppressNavSelection = true
            binding.bottomNav.selectedItemId = defaultTabId
            suppressNavSelection = false
        }
        updateTierBadge()
        syncNavState()
        // Automatic check: subject to the six-hour limit and the updateChecked guard in
        // checkForUpdate.
        checkForUpdate(false)
    }

    override fun onStart() {
        super.onStart()
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // A new listener is made on each start and kept so onStop can unregister the same object.
        val callback = ConnectivityListener(1, this)
        networkCallback = callback
        runCatching {
            manager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        }
    }

    override fun onStop() {
        val callback = networkCallback
        if (callback != null) {
            runCatching {
                val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                manager?.unregisterNetworkCallback(callback)
            }
        }
        // Cleared even if unregistering failed, so the next onStart registers a fresh listener.
        networkCallback = null
        super.onStop()
    }
}
