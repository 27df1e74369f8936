/*
 * Robolectric tests of the launcher's routing, the onboarding slides and the biometric app lock,
 * run against the stub server that AppHost.serve brings up before each test and StubServer.stop
 * tears down after. Each test seeds state through SessionManager or the stub server's accounts,
 * starts an activity through AppHost, lets queued work run with AppHost.settle, and reads the
 * screen handed over to from AppHost.nextStarted. The lock helpers build on each other:
 * lockFromSplash calls lockOn, which calls signIn.
 */
package com.taldetor.app

import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.shell.AppUtils
import app.shell.SessionManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** The launch and its routes (job 1), onboarding (job 2) and the app lock (job 14). */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Before fun setUp() { AppHost.serve() }

    @After
    fun tearDown() {
        StubServer.stop()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    /** Starts the launcher and returns the screen it hands over to. */
    private fun launch(): Intent {
        AppHost.start<SplashActivity>(Intent(app, SplashActivity::class.java))
        // Gives the launcher three seconds of queued work so its session check against the stub
        // server can finish before the started screen is read; the !! makes a launch that starts
        // nothing fail here.
        AppHost.settle(3000)
        return AppHost.nextStarted()!!
    }

    private fun signIn() {
        StubServer.addAccount("ana@x.io", "secret123")
        SessionManager.saveSession(app, StubServer.issueToken("ana@x.io"), JSONObject())
    }

    /** Signed in with the lock on, on a secure device. */
    private fun lockOn() {
        signIn()
        SessionManager.setBiometricLock(app, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    private fun lockFromSplash(): LockActivity {
        lockOn()
        val intent = launch()
        assertEquals("splash", intent.getStringExtra("from"))
        return AppHost.start(intent)
    }

    @Test
    fun signedOutOpensLogin() {
        // Marks onboarding as done so a signed-out launch goes to Login instead of Onboarding.
        SessionManager.getPrefs(app).edit().putBoolean("onboarding_done", true).apply()
        assertEquals(".LoginActivity", launch().component?.shortClassName)
    }

    @Test
    fun storedSessionIsCheckedThenKeptRenewedOrCleared() {
        signIn()
        val first = SessionManager.getToken(app)
        assertEquals(".MainActivity", launch().component?.shortClassName)

        // Moves the stub server's clock 40 × 86400 = 3,456,000 seconds, forty days; with the right
        // saved credentials the launcher still opens Main but now holds a different token.
        StubServer.advanceClock(40L * 86400)
        SessionManager.saveCredentials(app, "ana@x.io", "secret123")
        assertEquals(".MainActivity", launch().component?.shortClassName)
        assertNotEquals(first, SessionManager.getToken(app))

        StubServer.advanceClock(40L * 86400)
        // A second forty-day jump with a wrong saved password makes renewal fail: the token is
        // cleared, Login opens and the session-expired toast shows.
        SessionManager.saveCredentials(app, "ana@x.io", "wrong-pass")
        assertEquals(".LoginActivity", launch().component?.shortClassName)
        assertNull(SessionManager.getToken(app))
        assertEquals(app.getString(R.string.toast_session_expired), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun firstStartOnboardingWalksTheSlidesWithTheDotsThenGetStartedOpensSignup() {
        val onboarding = AppHost.start<OnboardingActivity>(launch())
        val next = onboarding.findViewById<Button>(R.id.btn_next)
        val dots = onboarding.findViewById<LinearLayout>(R.id.dots)
        // On page p the dot at p is 24 dp wide and the others 8 dp, e.g. page 1 gives [8, 24, 8,
        // 8] dp; the button reads Next until page 3, where it reads Get started and its click
        // opens Signup.
        for (page in 0..3) {
            AppHost.settle(1000)
            val widths = (0..3).map { dots.getChildAt(it).layoutParams.width }
            assertEquals((0..3).map { onboarding.dpToPx(if (it == page) 24 else 8) }, widths)
            assertEquals(app.getString(if (page == 3) R.string.cta_get_started else R.string.cta_next), next.text)
            next.performClick()
        }
        assertEquals(".SignupActivity", AppHost.nextStarted()?.component?.shortClassName)
        assertTrue(onboarding.isFinishing)
    }

    @Test
    fun onboardingSignInButtonsOpenLoginAndLanguageButtonSwitchesLocale() {
        for (id in listOf(R.id.btn_primary, R.id.btn_secondary)) {
            val onboarding = AppHost.start<OnboardingActivity>(launch())
            onboarding.findViewById<Button>(id).performClick()
            assertEquals(".LoginActivity", AppHost.nextStarted()?.component?.shortClassName)
            assertTrue(onboarding.isFinishing)
        }
        val language = AppHost.start<OnboardingActivity>(launch()).findViewById<Button>(R.id.btn_language)
        // The language button toggles, so the first click gives fa and the second goes back to en.
        for (tag in listOf("fa", "en")) {
            language.performClick()
            assertEquals(tag, AppCompatDelegate.getApplicationLocales().toLanguageTags())
        }
    }

    @Test
    fun lockKeepsBackThenASuccessfulCheckOpensMainAndClosesLock() {
        val lock = lockFromSplash()
        AppHost.settle(500)
        // Back on the lock screen must not finish it; only the successful biometric check below
        // leads on to Main.
        lock.onBackPressed()
        assertFalse(lock.isFinishing)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        AppHost.settle(500)
        assertEquals(".MainActivity", AppHost.nextStarted()?.component?.shortClassName)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun lockUnlockConfirmsThenSignsOutToLoginWithClearedTask() {
        val lock = lockFromSplash()
        // Schedules the unique alerts work first so its cancellation by the sign-out can be
        // checked; isNotEmpty keeps the check from passing on no work at all.
        AppUtils.scheduleAlerts(app)
        lock.findViewById<View>(R.id.btn_unlock).performClick()
        // The unlock button only opens a confirmation dialog; nothing starts until its positive
        // button is pressed.
        assertNull(AppHost.nextStarted())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle(500)
        val login = AppHost.nextStarted()!!
        assertEquals(".LoginActivity", login.component?.shortClassName)
        assertNotEquals(0, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNull(SessionManager.getToken(app))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alerts").get()
        assertTrue(work.isNotEmpty() && work.all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun mainLocksAfterAMinuteInBackgroundAndHidesContent() {
        lockOn()
        SessionManager.getPrefs(app).edit().putBoolean("hide_content", true).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotEquals(0, main.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        // Two background spells: 30 s stays under the minute and resumes Main with no new screen,
        // 61 s passes it and resumes into LockActivity.
        for (seconds in listOf(30L, 61L)) {
            AppHost.settle(1000)
            // Drains the starts already queued, so the check after resume sees only what the
            // resume started.
            while (AppHost.nextStarted() != null) Unit
            main.pause().stop()
            // The app reads the wall clock, which the host cannot move on: the stamp Main left is.
            val prefs = SessionManager.getPrefs(app)
            // For 61 s the stored stamp moves back 61 × 1000 = 61,000 ms, so on resume Main
            // measures more than sixty seconds away.
            prefs.edit().putLong("bg_ts", prefs.getLong("bg_ts", 0L) - seconds * 1000).apply()
            main.restart().start().resume()
            assertEquals(if (seconds > 60) ".LockActivity" else null, AppHost.nextStarted()?.component?.shortClassName)
        }
    }
}
