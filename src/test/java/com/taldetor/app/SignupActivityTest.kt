/*
 * Robolectric tests of the sign-up form against a stub server. The `submit` extension fills all
 * four fields, clicks sign-up, waits, and returns the error text only if it is visible. The tests
 * cover the field checks before any request is sent, the referral toggle and the password strength
 * meter. They also check the two successful routes, set by the server's `register_verify` value,
 * and the errors shown when the server rejects the request or cannot be reached.
 */
package com.taldetor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.shell.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class SignupActivityTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * Every test starts with a fresh stub server, which `tearDown` stops again.
     */
    @Before fun setUp() { AppHost.serve() }
    @After fun tearDown() { StubServer.stop() }

    /** Signup as Login's Create account and Onboarding's Get started open it. */
    private fun signup(): SignupActivity = AppHost.start(Intent(app, SignupActivity::class.java))

    /** Fills and submits the form; returns the error shown, or null. */
    private fun SignupActivity.submit(email: String, user: String, password: String, confirm: String = password): String? {
        // All fields are set before the click, so each call replaces whatever a previous submit
        // left behind.
        binding.emailInput.setText(email); binding.usernameInput.setText(user)
        binding.passwordInput.setText(password); binding.confirmInput.setText(confirm)
        binding.btnSignUp.performClick()
        // The wait lets a server round trip finish before the error text is read.
        AppHost.settle(1500)
        // A hidden error view counts as no error, whatever text it still holds.
        return binding.errorText.text.toString().takeIf { binding.errorText.visibility == View.VISIBLE }
    }

    @Test
    fun checksStopAtTheFirstBadFieldAndReferralToggles() {
        val a = signup()
        // All fields are invalid, but only the email error is shown, so checks stop at the first
        // bad field.
        assertEquals(app.getString(R.string.error_email_required), a.submit("not-an-email", "ab", "short", "x"))
        // The spaces around "ab" do not make the name long enough; after "ab" is trimmed, the
        // username is still too short.
        assertEquals(app.getString(R.string.error_username_short), a.submit("ana@x.io", " ab ", "short", "x"))
        // "short12" has seven characters, so it fails the password length check.
        assertEquals(app.getString(R.string.error_password_short), a.submit("ana@x.io", "ana", "short12"))
        assertEquals(app.getString(R.string.error_password_mismatch), a.submit("ana@x.io", "ana", "secret123", "secret124"))
        // No verification code was issued, so no check above sent a request.
        assertNull(StubServer.lastCode("ana@x.io"))
        assertNull(AppHost.nextStarted())

        a.binding.btnReferralToggle.performClick()
        assertEquals(View.VISIBLE, a.binding.referralLayout.visibility)
        // The label switches to the minus form while the referral field is open.
        assertEquals("− Referral code", a.binding.btnReferralToggle.text.toString())
        a.binding.btnReferralToggle.performClick()
        assertEquals(View.GONE, a.binding.referralLayout.visibility)
    }

    @Test
    fun strengthMeterReadsThePassword() {
        val b = signup().binding
        // The color a rule indicator has when it is not met.
        val off = app.getColor(R.color.bg_tertiary)
        fun meter(pw: String): Pair<String?, Int> {
            b.passwordInput.setText(pw)
            val label = b.strengthLabel.text.toString().takeIf { b.strengthLabel.visibility == View.VISIBLE }
            // A rule counts as met only when its tag holds a color other than the off color.
            return label to listOf(b.rule1, b.rule2, b.rule3, b.rule4).count { it.tag != null && it.tag != off }
        }
        // Each step below adds one rule: eight characters, then a digit, then a symbol, then the
        // longer eleven-character password reaches all four.
        assertEquals("Weak" to 0, meter("abc"))
        assertEquals("Weak" to 1, meter("abcdefgh"))
        assertEquals("Fair" to 2, meter("abcdefg1"))
        assertEquals("Good" to 3, meter("abcdefg1!"))
        assertEquals("Strong" to 4, meter("abcdefgh12!"))
        // An empty password hides the label entirely and lights no rules.
        assertEquals(null to 0, meter(""))
    }

    @Test
    fun registerOnAVerifyingServerOpensVerify() {
        // Switching the server to email verification makes registration issue a code instead of a
        // session.
        StubServer.set("register_verify", "email")
        assertNull(signup().submit("new@x.io", "newbie", "secret123"))
        val verify = AppHost.nextStarted()!!
        assertEquals(VerifyActivity::class.java.name, verify.component!!.className)
        assertEquals("email" to "new@x.io", verify.getStringExtra("mode") to verify.getStringExtra("target"))
        // A code was issued to the new address, while no token is stored until verification
        // completes.
        assertNotNull(StubServer.lastCode("new@x.io"))
        assertNull(SessionManager.getToken(app))
    }

    @Test
    fun registerSignsInWithTheWelcomeNotification() {
        StubServer.set("register_verify", "none")
        StubServer.set("welcome_bonus_days", "7")
        // Without this permission, the welcome notification could not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(signup().submit("new@x.io", "newbie", "secret123"))
        val main = AppHost.nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("postAuth", false))
        assertEquals("newbie", SessionManager.getUser(app)!!.getString("username"))
        // The welcome notification is looked up by id 20.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(20)
        assertEquals(app.getString(R.string.welcome_bonus_title), note.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun failuresShowTheirText() {
        // Registering an existing account on the server makes both the email and the username
        // checks fail on the server side.
        StubServer.addAccount("ana@x.io", "secret123", "ana")
        val a = signup()
        assertEquals(app.getString(R.string.err_email_used), a.submit("ana@x.io", "other", "secret123"))
        assertEquals(app.getString(R.string.err_username_taken), a.submit("new@x.io", "ana", "secret123"))
        StubServer.stop()
        // With the server stopped, the request fails and shows the network error text.
        assertEquals(app.getString(R.string.err_network), a.submit("new@x.io", "newbie", "secret123"))
        // After a failure, the button is enabled again so the user can retry.
        assertTrue(a.binding.btnSignUp.isEnabled)
    }
}
