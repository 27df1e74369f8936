/*
 * Robolectric tests that drive the Settings screen of a signed-in user against a stub server.
 * `setUp` registers the account on the server, and each test calls `open()` to save a matching
 * session and build the activity. The tests then click rows, located by their title text through
 * `row()`, and confirm dialogs through `confirm()`. They check what the screen shows, which
 * intents it starts, and the preferences and WorkManager work it leaves behind. `tearDown` resets
 * the app-wide locale and stops the server, so a test that changes the language or server state
 * does not affect the next one.
 */
package com.taldetor.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.shell.AlertsWorker
import com.google.android.material.materialswitch.MaterialSwitch
import app.shell.SessionManager
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** Settings as Main's fifth tab opens it, for ana signed in against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * A getter, so the application context is fetched again on every use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * Only assigned by `open()`, so every test must call `open()` before using `row`, `shown` or
     * `lockSwitch`.
     */
    private lateinit var screen: ActivityController<SettingsActivity>
    /**
     * Recomputed on each read from whatever activity `screen` holds now, so it follows a
     * re-`open()` or `recreate()`.
     */
    private val shown get() = AppHost.texts(screen.get())

    @Before
    fun setUp() {
        // The `createdAt` value set here is what the profile date assertions later render; `tier`
        // and `tierExpires` match the premium session that `open()` saves by default.
        AppHost.serve().addAccount("ana@x.io", "secret12", "ana", tier = "premium",
            tierExpires = "2027-03-05T00:00:00", createdAt = "2024-03-05")
        // Puts a test WorkManager in place before any activity schedules or cancels work, so the
        // work queries in the tests see that work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun tearDown() {
        // Application locales are process-wide, so the Persian switch in the language test would
        // otherwise carry into later tests.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        StubServer.stop()
    }

    /** Stores ana's session as sign-in does and opens Settings with the intent Main's tab builds. */
    private fun open(tier: String = "premium"): SettingsActivity {
        // The session must be stored before the activity is built, because Settings reads it while
        // starting; a free tier stores JSON null as the expiry date.
        SessionManager.saveSession(app, StubServer.issueToken("ana@x.io"), JSONObject().put("username", "ana")
            .put("email", "ana@x.io").put("tier", tier).put("referral_code", "ANA42")
            .put("tier_expires", if (tier == "free") JSONObject.NULL else "2027-03-05T00:00:00"))
        // `setup()` runs the activity through create, start and resume; the wait afterwards lets
        // its asynchronous loads finish.
        screen = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup()
        AppHost.settle(1000)
        return screen.get()
    }

    private fun row(title: Int): View {
        val found = ArrayList<View>()
        screen.get().window.decorView.findViewsWithText(found, app.getString(title), View.FIND_VIEWS_WITH_TEXT)
        // Of all views showing the title text, keeps the one with the row-title id and climbs two
        // parents to the clickable row; `first` throws if no such row exists.
        return found.first { it.id == R.id.settings_row_title }.parent.parent as View
    }

    private fun lockSwitch() =
        row(R.string.biometric_unlock).findViewById<ViewGroup>(R.id.settings_row_content).getChildAt(0) as MaterialSwitch

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle(500)
    }

    @Test
    fun headerShowsProfileTierAndReferral_freeUserGetsUpgrade() {
        val a = open()
        // With a premium session, the header is expected to show the expiry from `tier_expires`
        // formatted as a date, the referral code and the version line.
        assertTrue(shown.containsAll(listOf("A", "ana", "ana@x.io", "PREMIUM", "Valid until Mar 5, 2027", "ANA42",
            "Version 2.5.0 · 127.0.0.1")))
        assertEquals(View.GONE, a.binding.upgradeRow.visibility)
        a.binding.copyReferralButton.performClick()
        assertEquals("ANA42", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast())
        a.binding.shareReferralButton.performClick()
        // Sharing starts a chooser; the text to share sits in the intent carried in
        // `EXTRA_INTENT`.
        val share = AppHost.nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(app.getString(R.string.share_caption, "ANA42", StubServer.baseUrl), share.getStringExtra(Intent.EXTRA_TEXT))

        // Re-opening replaces `screen`, so `shown` and `row` now read the free user's screen.
        val free = open("free")
        assertTrue(shown.contains(app.getString(R.string.limited)) && free.binding.upgradeRow.visibility == View.VISIBLE)
        free.binding.upgradeButton.performClick()
        assertEquals(app.getString(R.string.settings_admin_signing_out), ShadowToast.getTextOfLatestToast())
        val main = AppHost.nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Upgrading is handed back to Main, which gets the `openUpgrade` flag instead of Settings
        // handling the upgrade itself.
        assertTrue(main.getBooleanExtra("openUpgrade", false))
    }

    @Test
    fun profileDateFromServer_gregorianThenPersianAfterLanguageToggle() {
        // The date comes from the server's `createdAt` of 2024-03-05, rendered as a Gregorian long
        // date in English.
        assertEquals("Member since March 5, 2024", open().binding.profileDate.text.toString())
        row(R.string.language).performClick()
        assertEquals("fa", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        screen.recreate() // the system recreates the screen on a locale change
        AppHost.settle(1000)
        // After the recreate, the same date is expected in Persian digits and the Persian
        // calendar.
        assertEquals("Member since ۱۵ اسفند ۱۴۰۲", screen.get().binding.profileDate.text.toString())
    }

    @Test
    fun biometricLock_needsDeviceSecurity_onAfterDeviceCredential_offWithout() {
        // With no biometrics and the keyguard not yet secure, clicking the lock row brings up a
        // dialog whose confirmation leads to the system security settings.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        open()
        row(R.string.biometric_unlock).performClick()
        confirm()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, AppHost.nextStarted()!!.action)

        keyguard.setIsDeviceSecure(true)
        // The first attempt must not have turned the lock on.
        assertFalse(lockSwitch().isChecked)
        row(R.string.biometric_unlock).performClick()
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", AppHost.nextStarted()!!.action)
        val a = shadowOf(screen.get())
        // Returns `RESULT_OK` for the credential request the activity started, as if the user had
        // passed the device check.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        AppHost.settle(500)
        assertEquals(app.getString(R.string.app_lock_enabled), ShadowToast.getTextOfLatestToast())
        assertTrue(SessionManager.isBiometricLockEnabled(app) && lockSwitch().isChecked)
        // Turning the lock off takes effect straight away and starts no credential check, as the
        // final null check confirms.
        row(R.string.biometric_unlock).performClick()
        AppHost.settle(500)
        assertFalse(SessionManager.isBiometricLockEnabled(app) || lockSwitch().isChecked)
        assertNull(AppHost.nextStarted())
    }

    @Test
    fun intervalChoice_stores30_reschedulesChecks_rowReads30() {
        open()
        // The row shows the interval before any choice is made.
        assertTrue(shown.contains("15 minutes"))
        row(R.string.alerts_interval_min).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        AppHost.settle(500)
        assertEquals(30, SessionManager.getPrefs(app).getInt("alerts_interval_min", 0))
        // `single()` also asserts that rescheduling left exactly one work item under the unique
        // name `alerts`.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alerts").get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(30), work.periodicityInfo!!.repeatIntervalMillis)
        assertTrue(shown.contains("30 minutes"))
    }

    @Test
    fun legalRowOpensMainOnTheServerPage() {
        open()
        row(R.string.terms_of_use).performClick()
        val main = AppHost.nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(StubServer.baseUrl + "/privacy", main.getStringExtra("openUrl"))
    }

    @Test
    fun signOutConfirmed_clearsSessionWorkAndData_opensLoginInNewTask() {
        val a = open()
        val wm = WorkManager.getInstance(app)
        // A request built this way carries the worker's class name as a tag, which the later
        // lookup by that tag relies on.
        wm.enqueue(PeriodicWorkRequestBuilder<AlertsWorker>(15, TimeUnit.MINUTES).build())
        // A cache file that sign-out is expected to delete.
        File(app.cacheDir, "page.bin").writeText("x")
        a.binding.manageButton.performClick()
        confirm()
        assertNull(SessionManager.getToken(app))
        assertFalse(File(app.cacheDir, "page.bin").exists())
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosByTag(AlertsWorker::class.java.name).get().single().state)
        val login = AppHost.nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Exact equality, so Login must get these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(a.isFinishing)
    }
}
