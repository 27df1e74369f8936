/*
 * Tests MainActivity, which hosts the web app in a WebView. ScriptLog records every
 * evaluateJavascript call, so a test answers a script through its callback. The helpers replay
 * engine events: show() sends a page's load events, failLoad() a name-resolution error. boot()
 * walks the startup Main expects: probe page, seed answer, then /app. MainActivityTest covers
 * boot, links, errors and session upkeep on resume. MainBridgeTest calls the TaldetorNative object
 * as the page would. MainUpdateTest drives the update sheet with a release offered.
 */
package com.taldetor.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import app.shell.SessionManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.taldetor.app.core.Bridge
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.server.StubServer

/** The web engine's part of evaluateJavascript: every script the app runs, with its callback. */
@Implements(WebView::class)
internal class ScriptLog : ShadowWebView() {
    /**
     * Each script with its callback, in call order. Tests read the last entry or search back for a
     * script by text it contains.
     */
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Only records, so a callback runs only when a test calls answer().
        scripts += script to callback
    }
}

private const val EMAIL = "ann@example.com"
/**
 * These getters read the current application and the base URL of the server started for this test
 * on each use.
 */
private val app: App get() = ApplicationProvider.getApplicationContext()
private val base get() = StubServer.baseUrl
private val prefs get() = SessionManager.getPrefs(app)
private val instr get() = InstrumentationRegistry.getInstrumentation()

/** The stand-in with [release] offered. */
private fun serve(release: Boolean = false) {
    AppHost.serve()
    // The release flag is passed as the string "true" or "false", the form StubServer's settings
    // take.
    StubServer.set("available", "$release")
}

/** A signed-in user as login leaves one: the server's account and the stored session. */
private fun signIn(tier: String = "free") {
    StubServer.addAccount(EMAIL, "secret-pass", tier = tier)
    // The stored user carries the tier that the badge reads.
    SessionManager.saveSession(app, StubServer.issueToken(EMAIL), JSONObject().put("email", EMAIL).put("tier", tier))
}

/** Main started with [intent] (by default the one Splash builds for a signed-in user). */
private fun main(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity = AppHost.start(intent)

private fun opening(extra: String, value: Any) = Intent(app, MainActivity::class.java).apply {
    // Extras are typed, so a non-String value is put as a Boolean; any other type fails the cast.
    if (value is String) putExtra(extra, value) else putExtra(extra, value as Boolean)
}

/**
 * The shadow of the activity's WebView, from which tests read the recorded scripts, loaded URLs
 * and installed clients.
 */
private val MainActivity.web get() = Shadow.extract<ScriptLog>(binding.webView)
private val MainActivity.lastJs get() = web.scripts.last().first
/**
 * The object the app registered under TaldetorNative, cast so tests can call it as the page would.
 */
private val MainActivity.bridge get() = web.getJavascriptInterface("TaldetorNative") as Bridge

/** The engine shows [url]: started, committed and, unless [finish] is false, finished. */
private fun MainActivity.show(url: String, finish: Boolean = true) {
    // Calls the WebViewClient the app installed, in the order an engine reports a load.
    val c = web.webViewClient
    c.onPageStarted(binding.webView, url, null)
    c.onPageCommitVisible(binding.webView, url)
    if (finish) c.onPageFinished(binding.webView, url)
}

/** The engine answers the last script holding [part] with [value]. */
private fun MainActivity.answer(part: String, value: String?) =
    web.scripts.last { part in it.first }.second!!.onReceiveValue(value)

/** The boot the engine lets through: the probe page shows, the seed script answers, /app shows. */
private fun MainActivity.boot() = apply {
    // The probe page is left unfinished. The seed script, found by the cp_user it contains, is
    // answered with null. Only then is /app shown in full.
    show("$base/blank.html", finish = false)
    answer("cp_user", null)
    show("$base/app")
}

private fun booted() = signIn().let { main().boot() }

/**
 * A main-frame GET with a user gesture, which is enough for the client's URL and error callbacks.
 */
private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

private fun MainActivity.failLoad(url: String) = web.webViewClient.onReceivedError(binding.webView, request(url),
    object : WebResourceError() {
        // The error the engine reports when a host name does not resolve.
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    })

/**
 * Calls onResume directly through the instrumentation, without pausing first; this is how tests
 * replay a return to Main.
 */
private fun resume(m: MainActivity) = instr.callActivityOnResume(m)
private fun toast() = ShadowToast.getTextOfLatestToast()
private fun next() = AppHost.nextStarted()

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class MainActivityTest {
    @Before fun setUp() = serve()

    @After fun tearDown() = StubServer.stop()

    @Test
    fun bootFromSplashSeedsTheSessionThenShowsApp() {
        signIn()
        // run() follows Splash to Main. The boot overlay stays up while Main first loads
        // blank.html.
        val m = AppHost.run(Intent(app, SplashActivity::class.java)) as MainActivity
        assertEquals(View.VISIBLE, m.binding.bootOverlay.visibility)
        assertEquals("$base/blank.html", m.web.lastLoadedUrl)
        m.show("$base/blank.html", finish = false)
        val seed = m.web.scripts.last { "cp_user" in it.first }.first
        // The seed holds the stored token JSON-quoted and sets cp_lang to the JSON string en.
        assertTrue(JSONObject.quote(SessionManager.getToken(app)) in seed && "'cp_lang', \"en\"" in seed)
        m.answer("cp_user", null)
        // Main loads /app only after the seed script's callback.
        assertEquals("$base/app", m.web.lastLoadedUrl)
        m.show("$base/app")
        assertEquals(View.GONE, m.binding.bootOverlay.visibility)
        // boot_note keeps the outcome and the seconds taken, for example "ok 1.2s".
        assertTrue(prefs.getString("boot_note", "")!!.matches(Regex("ok [0-9.]+s")))
    }

    @Test
    fun bootFallsBackToRobotsThenTimesOutThenGivesUp() {
        signIn()
        val m = main()
        // When the probe page fails to load, Main tries robots.txt instead.
        m.failLoad("$base/blank.html")
        assertEquals("$base/robots.txt", m.web.lastLoadedUrl)
        m.show("$base/robots.txt", finish = false)
        // Even without a finish event on robots.txt, Main moves on to /app within half a second.
        AppHost.settle(500)
        assertEquals("$base/app", m.web.lastLoadedUrl)
        // /app never reports a load, so after 18 more seconds Main gives up: the error view shows,
        // the overlay hides, and boot_note starts with "failed (stalled)".
        AppHost.settle(18_000)
        assertEquals(View.VISIBLE, m.binding.errorLayout.visibility)
        assertEquals(View.GONE, m.binding.bootOverlay.visibility)
        assertTrue(prefs.getString("boot_note", "")!!.startsWith("failed (stalled)"))
    }

    @Test
    fun tabsDriveThePageAndSettingsReturnsToTheLastTab() {
        val m = booted()
        // A tab tap calls the page's fzGo with that tab's name, and the header button sends the
        // page to alerts.
        m.binding.bottomNav.findViewById<View>(R.id.tabScanner).performClick()
        assertTrue("fzGo('scanner')" in m.lastJs)
        m.binding.headerButton.performClick()
        assertTrue("fzGo('alerts')" in m.lastJs)
        // Settings opens as a separate activity, so on return the nav shows scanner, the tab
        // chosen before it, not settings.
        m.binding.bottomNav.findViewById<View>(R.id.tabSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, next()!!.component!!.className)
        resume(m)
        assertEquals(R.id.tabScanner, m.binding.bottomNav.selectedItemId)
    }

    @Test
    fun deepLinksAndOwnUrlsLoadInTheApp() {
        signIn()
        val m = main(Intent(Intent.ACTION_VIEW, Uri.parse("taldetor://open/trackrecord?x=1"), app, MainActivity::class.java))
        assertEquals("$base/trackrecord?x=1", m.web.lastLoadedUrl)
        // The same scheme clicked inside the page is consumed and loads the mapped URL in place.
        assertTrue(m.web.webViewClient.shouldOverrideUrlLoading(m.binding.webView, request("taldetor://open/pricing")))
        assertEquals("$base/pricing", m.web.lastLoadedUrl)
        instr.callActivityOnNewIntent(m, opening("openUrl", "$base/support"))
        assertEquals("$base/support", m.web.lastLoadedUrl)
        // An openUrl on another host is not loaded; the last load is the probe page.
        instr.callActivityOnNewIntent(m, opening("openUrl", "https://other.example/support"))
        assertEquals("$base/blank.html", m.web.lastLoadedUrl)
    }

    @Test
    fun outsideLinksOpenInOtherAppsAndOwnLinksStay() {
        val m = booted()
        // Foreign https, mailto and tel links are each consumed and started as ACTION_VIEW with
        // the URL unchanged.
        for (url in listOf("https://other.example/x", "mailto:help@other.example", "tel:+15550100")) {
            assertTrue(m.web.webViewClient.shouldOverrideUrlLoading(m.binding.webView, request(url)))
            assertEquals(url, next()!!.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString)
        }
        // A URL on the app's own server is left to the WebView and starts nothing.
        assertFalse(m.web.webViewClient.shouldOverrideUrlLoading(m.binding.webView, request("$base/pricing")))
        assertNull(next())
    }

    @Test
    fun backGoesBackInThePageThenTwiceCloses() {
        val m = booted()
        // While the page has history, back goes back in it.
        m.web.setCanGoBack(true)
        m.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, m.web.goBackInvocations)
        m.web.setCanGoBack(false)
        // With no history, the first back only shows a toast and the second finishes the activity.
        m.onBackPressedDispatcher.onBackPressed()
        assertEquals(app.getString(R.string.press_back_again), toast())
        assertFalse(m.isFinishing)
        m.onBackPressedDispatcher.onBackPressed()
        assertTrue(m.isFinishing)
    }

    @Test
    fun loadErrorShowsRetryAndRetryOrTheNetworkReloads() {
        val m = booted()
        m.failLoad("$base/app")
        assertEquals(View.VISIBLE, m.binding.errorLayout.visibility)
        // Retry hides the error view and reloads once.
        m.binding.retryButton.performClick()
        assertEquals(View.GONE, m.binding.errorLayout.visibility)
        assertEquals(1, m.web.reloadInvocations)
        m.failLoad("$base/app")
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // A network becoming available also reloads on its own, making the second reload in total.
        cm.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertEquals(View.GONE, m.binding.errorLayout.visibility)
        assertEquals(2, m.web.reloadInvocations)
    }

    @Test
    fun tierBadgeFollowsTheStoredUser() {
        signIn("premium")
        val m = main()
        // Tiers map to badge labels: premium to PREMIUM, enterprise to VIP, free to FREE. Each
        // resume reads the stored user again.
        assertEquals("PREMIUM", m.binding.tierBadge.text)
        for ((tier, label) in listOf("enterprise" to "VIP", "free" to "FREE")) {
            SessionManager.saveSession(app, SessionManager.getToken(app)!!, JSONObject().put("tier", tier))
            resume(m)
            assertEquals(label, m.binding.tierBadge.text)
        }
    }

    @Test
    fun resumeReseedsAPageWhoseTokenDiffersOrIsMissing() {
        val m = booted()
        val token = SessionManager.getToken(app)!!
        // On resume Main reads cp_token from the page. A different token there gets the page
        // reseeded with a location.replace carrying the stored token.
        resume(m)
        m.answer("getItem('cp_token')", "\"someone-else\"")
        m.answer("getItem('cp_token')", "\"someone-else\"")
        AppHost.settle(100)
        assertTrue("location.replace" in m.lastJs && JSONObject.quote(token) in m.lastJs)
        // Cleared so the second check cannot match the first reseed.
        m.web.scripts.clear()
        resume(m)
        // A null token gets the same reseed, here checked after a 4 s settle.
        m.answer("getItem('cp_token')", "null")
        AppHost.settle(4000)
        assertTrue("location.replace" in m.lastJs && JSONObject.quote(token) in m.lastJs)
    }

    @Test
    fun resumeAfterA401RenewsWithSavedCredentialsElseSignsOut() {
        val m = booted()
        val old = SessionManager.getToken(app)
        SessionManager.saveCredentials(app, EMAIL, "secret-pass")
        // Forty days on the server clock make the session check answer 401.
        StubServer.advanceClock(40L * 86_400)
        resume(m)
        m.answer("getItem('cp_token')", "null")
        AppHost.settle(4000)
        // With saved credentials, Main signs in again: it shows a toast, stores a new token and
        // restarts boot from the probe page.
        assertEquals(app.getString(R.string.expired_relogin), toast())
        assertTrue(SessionManager.getToken(app).let { it != null && it != old })
        assertEquals("$base/blank.html", m.web.lastLoadedUrl)
        m.boot()
        // Without saved credentials, the same expiry opens Login with CLEAR_TASK and removes the
        // token.
        prefs.edit().remove("saved_credentials").apply()
        StubServer.advanceClock(40L * 86_400)
        resume(m)
        m.answer("getItem('cp_token')", "null")
        AppHost.settle(4000)
        val login = next()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNull(SessionManager.getToken(app))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class MainBridgeTest {
    @Before fun setUp() = serve()

    @After fun tearDown() = StubServer.stop()

    @Test
    fun pageTabSelectsTheNativeTabWithoutEchoingIt() {
        val m = booted()
        // Scripts from before the bridge calls are skipped. None of the later ones may contain
        // fzGo, so a tab chosen by the page is not sent back to it.
        val before = m.web.scripts.size
        m.bridge.onTab("scanner")
        assertEquals(R.id.tabScanner, m.binding.bottomNav.selectedItemId)
        // news selects the dashboard tab.
        m.bridge.onTab("news")
        assertEquals(R.id.tabDashboard, m.binding.bottomNav.selectedItemId)
        assertTrue(m.web.scripts.drop(before).none { "fzGo" in it.first })
    }

    @Test
    fun webLogoutClearsTheSessionAndOpensLogin() {
        val m = booted()
        // The page's logout removes the token, opens Login with CLEAR_TASK and finishes Main.
        m.bridge.webLogout()
        val login = next()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNull(SessionManager.getToken(app))
        assertTrue(m.isFinishing)
    }

    @Test
    fun shareOpensAChooserForThePageText() {
        booted().bridge.shareText("My track record")
        val chooser = next()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a plain-text intent holding the page's text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertEquals("My track record", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun pageNotificationIsPosted() {
        val m = booted()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // The page's id 7 becomes the notification id, so the notification is found under it.
        m.bridge.postNotification("Price alert", "BTC crossed 70k", 7)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("Price alert", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("BTC crossed 70k", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun deniedNotificationPermissionOffersSettingsAndGrantedAsksNothing() {
        val m = booted()
        m.bridge.requestNotificationPermission()
        val asked = shadowOf(m).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), asked.requestedPermissions)
        // The permission result is fed back by hand. A denial shows a toast and a dialog whose
        // positive button opens the app's notification settings.
        m.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.push_denied), toast())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle(100)
        // Drains every started intent, since others may have been queued before the settings one.
        assertTrue(generateSequence(::next).any { it.action == Settings.ACTION_APP_NOTIFICATION_SETTINGS })
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Once the permission is granted, a request only shows a toast. The last requested
        // permission is still the earlier one, so nothing new was asked.
        m.bridge.requestNotificationPermission()
        assertEquals(app.getString(R.string.push_granted), toast())
        assertEquals(asked, shadowOf(m).lastRequestedPermission)
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        val m = booted()
        val got = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        fun choose() = m.web.webChromeClient.onShowFileChooser(m.binding.webView, { got += it?.toList() }, params)
        // A second chooser opened while one is pending is answered at once with null.
        choose()
        choose()
        assertEquals(listOf<List<Uri>?>(null), got)
        // The picker is a GET_CONTENT for the page's accept type.
        val pick = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        val photo = Uri.parse("content://media/external/images/1")
        // An OK result hands the page the returned data Uri.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        choose()
        // A cancel hands the page an empty list, not null.
        shadowOf(m).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(photo), emptyList()), got)
    }

    @Test
    fun pageDownloadIsQueuedOrOpensOutside() {
        val m = booted()
        // An http download is queued with DownloadManager to public Downloads, under the filename
        // from Content-Disposition, and a toast is shown.
        m.web.downloadListener.onDownloadStart("$base/files/7", "UA", "attachment; filename=report.pdf", "application/pdf", 9)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val dest = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf")
        assertEquals(Uri.fromFile(dest), shadowOf(dm.getRequest(0)).destination)
        assertEquals(app.getString(R.string.download_started), toast())
        // A blob: URL is not queued, so the count stays 1; it is started outside with the URL as
        // data.
        m.web.downloadListener.onDownloadStart("blob:$base/x", "UA", null, "text/csv", 9)
        assertEquals(1, dm.requestCount)
        assertEquals("blob:$base/x", next()!!.dataString)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class MainUpdateTest {
    @Before fun setUp() = serve(release = true)

    @After fun tearDown() = StubServer.stop()

    /**
     * The most recently shown dialog, cast as the update bottom sheet.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as BottomSheetDialog
    private fun text(id: Int) = dialog.findViewById<TextView>(id)!!
    private val action get() = dialog.findViewById<Button>(R.id.btnUpdateInstall)!!

    /** Settings' About row: Main opened with openUpdate, a manual check. */
    private fun check(m: MainActivity? = null): MainActivity {
        // With an existing Main, SINGLE_TOP delivers the intent through onNewIntent; otherwise the
        // helper signs in and starts a new Main. The 4 s settle lets the check reach the server
        // and the sheet show.
        val intent = opening("openUpdate", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val main = m?.also { instr.callActivityOnNewIntent(it, intent) } ?: main(intent.also { signIn() })
        AppHost.settle(4000)
        return main
    }

    /** The button pressed; the system's DownloadManager takes request [id]. */
    private fun download(id: Long = 0) = action.performClick()
        .let { shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id)) }

    @Test
    fun manualCheckShowsTheReleaseWithNotesInTheAppLanguage() {
        val m = check()
        // The title holds the release's version name and its size in MB.
        assertEquals("v2.6.0 · 5.0 MB", text(R.id.tvUpdateTitle).text)
        assertTrue(text(R.id.tvUpdateNotes).text.startsWith("Faster start"))
        assertEquals(app.getString(R.string.action_download_update), action.text)
        assertEquals(View.VISIBLE, text(R.id.btnUpdateSkip).visibility)
        // With the app language set to fa, the notes come from the fa field.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("fa"))
        check(m)
        assertTrue(text(R.id.tvUpdateNotes).text.startsWith("شروع"))
        // A blank fa field falls back to the English notes.
        StubServer.set("notes_fa", " ")
        check(m)
        assertTrue(text(R.id.tvUpdateNotes).text.startsWith("Faster start"))
        // With both note fields empty, the notes scroll is hidden.
        StubServer.set("notes_en", "")
        check(m)
        // Reset before the assertion, so later tests run in the default language even if the
        // assertion fails.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.updateNotesScroll)!!.visibility)
    }

    @Test
    fun skipSilencesAutomaticChecksOnlyAndAForcedReleaseCannotBeSkipped() {
        val m = check()
        text(R.id.btnUpdateSkip).performClick()
        // Skip stores the release's version code, 16, and closes the sheet.
        assertEquals(16, prefs.getInt("update_skipped_code", -1))
        assertFalse(dialog.isShowing)
        // With the six-hour wait cleared, a fresh Main checks on its own but shows nothing for the
        // skipped code.
        prefs.edit().remove("update_last_check_ms").apply()
        main()
        AppHost.settle(4000)
        assertFalse(dialog.isShowing)
        // A manual check still shows the skipped release.
        check(m)
        assertTrue(dialog.isShowing)
        // A forced release hides Skip and makes the sheet non-cancelable.
        StubServer.set("force_update", "true")
        check(m)
        assertEquals(View.GONE, text(R.id.btnUpdateSkip).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun noNewerReleaseSaysSoAndAutomaticChecksWaitSixHours() {
        StubServer.set("available", "false")
        val m = check()
        // When no release is available, a manual check shows a toast saying the app is current.
        assertEquals(app.getString(R.string.you_have_latest), toast())
        StubServer.set("available", "true")
        StubServer.set("version_code", "15")
        check(m)
        // A release with code 15 gets a toast formatted with 2.5.0.
        assertEquals(app.getString(R.string.update_available_with, "2.5.0"), toast())
        StubServer.set("version_code", "16")
        val shown = ShadowDialog.getShownDialogs().size
        main()
        AppHost.settle(4000)
        // Right after a check, a new Main's automatic check shows no dialog, so the count of shown
        // dialogs is unchanged.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // A last check seven hours ago is past the six-hour wait, so the automatic check runs and
        // shows the sheet.
        prefs.edit().putLong("update_last_check_ms", System.currentTimeMillis() - 7 * 3_600_000L).apply()
        main()
        AppHost.settle(4000)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun downloadFollowsTheBytesToInstallAndAFailureOffersRetry() {
        check()
        val failed = download()
        // The first request fetches the APK from the server into the app's own external Downloads
        // as APP-v2.6.0.apk, and the button is disabled while it runs.
        assertEquals("$base/download/app-android.apk", failed.uri.toString())
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "APP-v2.6.0.apk")
        assertEquals(Uri.fromFile(apk), failed.destination)
        assertFalse(action.isEnabled)
        assertEquals(app.getString(R.string.update_downloading), action.text)
        // Main picks up the failed status within the 800 ms settle, turns the button into retry
        // and shows a toast.
        failed.status = DownloadManager.STATUS_FAILED
        AppHost.settle(800)
        assertEquals(app.getString(R.string.update_retry), action.text)
        assertEquals(app.getString(R.string.update_download_failed), toast())
        // Retry queues a second request, at index 1.
        val req = download(1)
        req.status = DownloadManager.STATUS_RUNNING
        // 2 621 440 of 5 242 880 bytes is 50%. Dividing by 1 048 576 gives the 2.5 / 5.0 MB shown.
        req.totalSize = 5_242_880
        req.bytesSoFar = 2_621_440
        AppHost.settle(800)
        assertEquals(50, dialog.findViewById<LinearProgressIndicator>(R.id.updateProgressBar)!!.progress)
        assertEquals("50% · 2.5 / 5.0 MB", text(R.id.tvUpdateProgress).text)
        // Success enables the button as install and replaces the progress text.
        req.status = DownloadManager.STATUS_SUCCESSFUL
        AppHost.settle(800)
        assertTrue(action.isEnabled)
        assertEquals(app.getString(R.string.update_install), action.text)
        assertEquals(app.getString(R.string.update_download_done), text(R.id.tvUpdateProgress).text)
    }

    @Test
    fun installOpensTheInstallerOrItsPermissionAndAMissingFileFails() {
        val m = check()
        val req = download()
        req.status = DownloadManager.STATUS_SUCCESSFUL
        // Install looks for this file, so the test creates it.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "APP-v2.6.0.apk").apply { writeBytes(ByteArray(64)) }
        AppHost.settle(800)
        // Without permission to install packages, the button opens the unknown-sources settings
        // screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        action.performClick()
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", next()!!.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // After a new check, with the file present and permission granted, the button reads
        // install at once.
        check(m)
        assertEquals(app.getString(R.string.action_install), action.text)
        action.performClick()
        // Install hands the APK to an ACTION_VIEW intent through the app's FileProvider, typed as
        // a package archive.
        val view = next()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.taldetor.app.fileprovider", "${view.data!!.scheme}://${view.data!!.authority}")
        assertEquals("application/vnd.android.package-archive", view.type)
        // With the file deleted, install falls back to retry.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "APP-v2.6.0.apk").delete()
        action.performClick()
        assertEquals(app.getString(R.string.update_retry), action.text)
        // A newer release than the one downloaded is downloaded, not the older file installed.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "APP-v2.6.0.apk").writeBytes(ByteArray(64))
        StubServer.set("version_code", "17")
        check(m)
        assertEquals(app.getString(R.string.action_download_update), action.text)
    }
}
