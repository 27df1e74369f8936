/*
 * Drives the Google row of Login and Signup. The Play services availability check and the
 * credentials library run through GoogleStandIn's shadows. Its answer field selects either the
 * account handed back or a cancel or no-account outcome. setUp enables Google on StubServer with a
 * client id, so each screen shows the row unless a test turns a setting off. Each helper starts a
 * fresh screen and settles 500 ms before the row is read.
 */
package com.taldetor.app

import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.shell.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.google.GoogleStandIn
import stubs.server.StubServer

/**
 * Robolectric applies shadows only to classes it instruments, so both packages are listed for
 * GoogleStandIn's shadows to take effect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [GoogleStandIn.Availability::class, GoogleStandIn.Credentials::class],
    instrumentedPackages = ["com.google.android.gms.common", "androidx.credentials"],
)
class GoogleSignInTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Before fun setUp() {
        AppHost.serve()
        StubServer.set("google_enabled", "true")
        StubServer.set("google_client_id", "test-client.apps.example")
        // The account handed back when a test taps the Google button.
        GoogleStandIn.answer = "gina@gmail.example"
    }
    @After fun tearDown() { StubServer.stop() }

    /** Login and Signup as the launcher and Login's Create account open them. */
    private fun login(): LoginActivity = AppHost.start<LoginActivity>(Intent(app, LoginActivity::class.java)).also { AppHost.settle(500) }
    private fun signup(): SignupActivity = AppHost.start<SignupActivity>(Intent(app, SignupActivity::class.java)).also { AppHost.settle(500) }

    @Test
    fun rowFollowsTheServerSetting() {
        assertEquals(View.VISIBLE, login().binding.googleRow.visibility)
        assertEquals(View.VISIBLE, signup().binding.googleRow.visibility)
        // An empty client id hides the row even with Google enabled, and Google disabled hides it
        // with a client id. Either setting alone turns the row off.
        StubServer.set("google_client_id", "")
        assertEquals(View.GONE, login().binding.googleRow.visibility)
        StubServer.set("google_client_id", "test-client.apps.example")
        StubServer.set("google_enabled", "false")
        assertEquals(View.GONE, login().binding.googleRow.visibility)
        assertEquals(View.GONE, signup().binding.googleRow.visibility)
    }

    @Test
    fun googleSignsInAndOpensMainFromLoginAndSignup() {
        login().binding.btnGoogle.performClick()
        AppHost.settle(1500)
        val main = AppHost.nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("postAuth", false))
        assertEquals("gina@gmail.example", SessionManager.getUser(app)!!.getString("email"))

        // Clearing the session first means the email check that follows proves Signup stored a new
        // session.
        SessionManager.clearSession(app)
        GoogleStandIn.answer = "sam@gmail.example"
        signup().binding.btnGoogle.performClick()
        AppHost.settle(1500)
        assertTrue(AppHost.nextStarted()!!.getBooleanExtra("postAuth", false))
        assertEquals("sam@gmail.example", SessionManager.getUser(app)!!.getString("email"))
    }

    @Test
    fun failuresOnLogin() {
        val a = login()
        fun tap(): String? {
            a.binding.btnGoogle.performClick()
            AppHost.settle(1500)
            // Whatever the outcome, the spinner must be hidden once the attempt ends.
            assertEquals(View.GONE, a.binding.googleSpinner.visibility)
            return a.binding.errorText.text.toString().takeIf { a.binding.errorText.visibility == View.VISIBLE }
        }
        GoogleStandIn.answer = GoogleStandIn.CANCELLED
        // A cancelled picker shows no error at all.
        assertNull(tap())
        GoogleStandIn.answer = GoogleStandIn.NO_ACCOUNT
        assertEquals(app.getString(R.string.error_google_no_account), tap())
        GoogleStandIn.answer = "gina@gmail.example"
        // The server refuses this Google account, so the screen shows the suspended text, stores
        // no token and does not open Main.
        StubServer.set("banned", "gina@gmail.example")
        assertEquals(app.getString(R.string.error_account_suspended), tap())
        assertNull(SessionManager.getToken(app))
        assertNull(AppHost.nextStarted())
    }
}
