/*
 * Tests the email sign-in screen against StubServer. It covers the local field checks, where the
 * session and the remembered password end up, and the error text for each refusal. It also covers
 * the hand-off to Verify for unverified accounts, and the links and diagnostics sheet. login()
 * reaches Login through Splash and AppHost.run after marking onboarding done; the cast fails if
 * run ends on any other screen. submit() fills the form, taps sign in, settles 1.5 s and returns
 * the visible error. AppHost.nextStarted hands back the started intents one at a time.
 */
package com.taldetor.app

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.shell.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * serve() wipes the server state and the session preferences, so each test starts signed out.
     */
    @Before fun setUp() { AppHost.serve(); StubServer.addAccount("ana@x.io", "secret123") }
    @After fun tearDown() { StubServer.stop() }

    /** Login as the launcher opens it after onboarding when no one is signed in. */
    private fun login(): LoginActivity {
        // commit writes the flag synchronously before Splash starts and reads it.
        SessionManager.getPrefs(app).edit().putBoolean("onboarding_done", true).commit()
        return AppHost.run(Intent(app, SplashActivity::class.java)) as LoginActivity
    }

    /** Submits the form; returns the error shown, or null. */
    private fun LoginActivity.submit(email: String, password: String): String? {
        binding.emailInput.setText(email); binding.passwordInput.setText(password)
        binding.btnSignIn.performClick()
        AppHost.settle(1500)
        // An error text that is set but hidden counts as no error.
        return binding.errorText.text.toString().takeIf { binding.errorText.visibility == View.VISIBLE }
    }

    @Test
    fun prefilledEmailAndFieldChecksSendNothing() {
        // As Verify opens Login after a verified email.
        val a = AppHost.start<LoginActivity>(Intent(app, LoginActivity::class.java).putExtra("prefill_email", "ana@x.io"))
        assertEquals("ana@x.io", a.binding.emailInput.text.toString())
        // With the email prefilled, focus goes to the password field.
        assertTrue(a.binding.passwordInput.hasFocus())
        // Each of these three submits fails on the form itself, so no token is stored and no
        // screen opens, as the last two checks require.
        assertEquals(app.getString(R.string.login_error_pass), a.submit("ana@x.io", ""))
        assertEquals(app.getString(R.string.login_error_email), a.submit("", "secret123"))
        assertEquals(app.getString(R.string.login_error_email), a.submit("not-an-email", "secret123"))
        assertNull(SessionManager.getToken(app))
        assertNull(AppHost.nextStarted())
    }

    @Test
    fun signInStoresTheSessionAndRememberMeDecidesWhatIsKept() {
        val a = login()
        // Remember me starts checked.
        assertTrue(a.binding.rememberCheckbox.isChecked)
        assertNull(a.submit("ana@x.io", "secret123"))
        val main = AppHost.nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("postAuth", false))
        assertEquals("ana@x.io", SessionManager.getUser(app)!!.getString("email"))
        // Checked keeps the user signed in and saves the email and password as a pair.
        assertTrue(SessionManager.isKeepSignedIn(app))
        assertEquals("ana@x.io" to "secret123", SessionManager.getSavedCredentials(app))

        val b = AppHost.start<LoginActivity>(Intent(app, LoginActivity::class.java))
        // Unchecked, the same sign-in still opens Main but clears the keep flag and the saved
        // credentials.
        b.binding.rememberCheckbox.isChecked = false
        assertNull(b.submit("ana@x.io", "secret123"))
        assertEquals(MainActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
        assertFalse(SessionManager.isKeepSignedIn(app))
        assertNull(SessionManager.getSavedCredentials(app))
    }

    @Test
    fun withoutTheKeystoreRememberMeKeepsNoPasswordInThePlainFile() {
        // Re-serving removes the keystore provider and resets the server, so the account is added
        // again. The session and the keep flag must still hold, while no credentials are saved and
        // no value in the plain preferences file contains the password.
        AppHost.serve(keystore = false).addAccount("ana@x.io", "secret123")
        assertNull(login().submit("ana@x.io", "secret123"))
        assertTrue(SessionManager.isLoggedIn(app) && SessionManager.isKeepSignedIn(app))
        assertNull(SessionManager.getSavedCredentials(app))
        assertFalse(app.getSharedPreferences("taldetor_session_plain", 0).all.values.any { "secret123" in "$it" })
    }

    @Test
    fun failuresShowTheirText() {
        StubServer.addAccount("bob@x.io", "secret123")
        StubServer.set("banned", "bob@x.io")
        val a = login()
        assertEquals(app.getString(R.string.error_wrong_credentials), a.submit("ana@x.io", "wrong-pass"))
        // The first wrong password plus these four makes five refusals. The sixth gets the
        // too-many-attempts text instead of wrong credentials.
        repeat(4) { a.submit("ana@x.io", "wrong-pass") }
        assertEquals(app.getString(R.string.error_too_many_attempts), a.submit("ana@x.io", "wrong-pass"))
        // A banned account shows the server's own message, not a string resource.
        assertEquals("Account banned", a.submit("bob@x.io", "secret123"))
        StubServer.stop()
        // With the server gone, the network error shows and the sign-in button is enabled again
        // for another try.
        assertEquals(app.getString(R.string.error_network), a.submit("ana@x.io", "secret123"))
        assertTrue(a.binding.btnSignIn.isEnabled)
        assertNull(SessionManager.getToken(app))
    }

    @Test
    fun unverifiedAccountsOpenVerify() {
        StubServer.addAccount("eve@x.io", "secret123", emailVerified = false)
        StubServer.addAccount("pat@x.io", "secret123", phone = "+15550001111", phoneVerified = false)
        val a = login()
        // An unverified email opens Verify in email mode, with the address as target.
        a.submit("eve@x.io", "secret123")
        val email = AppHost.nextStarted()!!
        assertEquals(VerifyActivity::class.java.name, email.component!!.className)
        assertEquals("email" to "eve@x.io", email.getStringExtra("mode") to email.getStringExtra("target"))
        // An unverified phone opens Verify in phone mode with the number. Neither case stores a
        // session.
        a.submit("pat@x.io", "secret123")
        val phone = AppHost.nextStarted()!!
        assertEquals("phone" to "+15550001111", phone.getStringExtra("mode") to phone.getStringExtra("target"))
        assertNull(SessionManager.getToken(app))
    }

    @Test
    fun linksAndTheReportSheet() {
        val a = login()
        a.binding.btnCreate.performClick()
        assertEquals(SignupActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
        a.binding.btnForgot.performClick()
        // Forgot password opens the server's reset page with the app language as lang, passed in
        // the openUrl extra.
        assertEquals("${StubServer.baseUrl}/forgot-password?lang=en", AppHost.nextStarted()!!.getStringExtra("openUrl"))

        // A long press on the version text opens the diagnostics sheet, which reports no saved
        // session while signed out.
        a.binding.versionText.performLongClick()
        val sheet = ShadowDialog.getLatestDialog()
        val text = sheet.findViewById<TextView>(R.id.errorText)
        assertTrue(text.text.contains("Saved session: none (not signed in)"))
        // Submitting runs the checks: robots.txt answers 200, /api/auth/me answers 401, and the
        // report says the saved session expired.
        sheet.findViewById<Button>(R.id.btnSubmitError).performClick()
        AppHost.settle(1500)
        assertTrue(text.text.contains("GET /robots.txt  : HTTP 200"))
        assertTrue(text.text.contains("GET /api/auth/me : HTTP 401"))
        assertTrue(text.text.contains("saved session expired"))
        // Share copies the whole report text to the clipboard and shows a toast.
        sheet.findViewById<Button>(R.id.btnShareError).performClick()
        val clip = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text
        assertEquals(text.text.toString(), clip.toString())
        assertEquals(app.getString(R.string.diagnostics_copied), ShadowToast.getTextOfLatestToast())
        // Web report starts a chooser.
        sheet.findViewById<Button>(R.id.btnWebReport).performClick()
        assertEquals(Intent.ACTION_CHOOSER, AppHost.nextStarted()!!.action)

        // A session is saved just before closing, so the reset confirmed next can be seen to
        // remove it.
        SessionManager.saveSession(app, StubServer.issueToken("ana@x.io"), org.json.JSONObject())
        // Closing the sheet brings up a confirmation dialog. Its positive button resets the
        // session, shows a toast, removes the token and dismisses the sheet.
        sheet.findViewById<Button>(R.id.btnCloseError).performClick()
        AppHost.settle(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle(300)
        assertEquals(app.getString(R.string.login_reset_done), ShadowToast.getTextOfLatestToast())
        assertNull(SessionManager.getToken(app))
        assertFalse(sheet.isShowing)
    }
}
