/*
 * Checks SessionManager's login, session check and token renewal against StubServer. The tests
 * steer the server through named settings, such as the token secret and lifetime, and through a
 * clock they can move forward. Each test starts from a fresh server holding one account.
 * storeToken saves a session as sign-in would, with a token issued under the current settings. A
 * test can therefore change a setting between saves to get a forged, short-lived or long-lived
 * token.
 */
package app.shell

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldetor.app.AppHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val base get() = ServerConfig.BASE_URL

    @Before
    fun setUp() {
        AppHost.serve().addAccount("ana@x.io", "secret123")
    }

    @After
    fun tearDown() = StubServer.stop()

    /** Stores a session whose token the server issued with [lifetimeSeconds] to live. */
    private fun storeToken(lifetimeSeconds: Long) {
        StubServer.set("token_lifetime_seconds", lifetimeSeconds.toString())
        SessionManager.saveSession(ctx, StubServer.issueToken("ana@x.io"), JSONObject())
    }

    @Test
    fun loginReturnsSession() = runBlocking {
        val ok = SessionManager.login(base, "ana@x.io", "secret123") as Ok
        assertEquals("ana@x.io", ok.user.getString("email"))
        // The expiry parsed from the token is in seconds and must lie after the current time.
        assertTrue(SessionManager.parseTokenExpiry(ok.token)!! > System.currentTimeMillis() / 1000)
    }

    @Test
    fun wrongPasswordIs401() = runBlocking {
        // A wrong password comes back as a Failure carrying the HTTP status, not as an exception.
        val failure = SessionManager.login(base, "ana@x.io", "wrong-pass") as AuthOutcome.Failure
        assertEquals(401, failure.statusCode)
    }

    @Test
    fun sessionCheckRefusesForgedAndExpiredTokens() = runBlocking {
        // The token is issued under one secret and then checked under another, which is how a
        // forged token is made.
        StubServer.set("token_secret", "forger")
        storeToken(3600)
        StubServer.set("token_secret", "server")
        assertFalse(SessionManager.verifySession(ctx))
        storeToken(3600)
        assertTrue(SessionManager.verifySession(ctx))
        // Moving the clock one second past the 3600-second lifetime makes an otherwise valid token
        // fail the check.
        StubServer.advanceClock(3601)
        assertFalse(SessionManager.verifySession(ctx))
    }

    @Test
    fun renewsTokenExpiringWithinTwoDaysOnceADay() = runBlocking {
        SessionManager.saveCredentials(ctx, "ana@x.io", "secret123")
        storeToken(30 * 86400L)
        // A token with 30 days left is outside the two-day window, so nothing is renewed.
        assertFalse(SessionManager.renewIfNeeded(ctx))
        // A one-day token is inside the two-day window.
        storeToken(86400)
        val old = SessionManager.getToken(ctx)
        // The clock moves a minute before renewing, and the test then requires a token different
        // from the old one.
        StubServer.advanceClock(60)
        assertTrue(SessionManager.renewIfNeeded(ctx))
        assertNotEquals(old, SessionManager.getToken(ctx))
        assertEquals("ana@x.io", SessionManager.getUser(ctx)!!.getString("email"))
        // Having renewed once, a second call straight after does nothing, which is the once-a-day
        // rule.
        assertFalse(SessionManager.renewIfNeeded(ctx))
    }

    @Test
    fun renewalDropsCredentialsOn401ButKeepsThemWithoutResponse() = runBlocking {
        // The saved password no longer matches the server's, so renewal gets a 401 and must delete
        // the saved credentials.
        storeToken(86400)
        SessionManager.saveCredentials(ctx, "ana@x.io", "changed-elsewhere")
        assertFalse(SessionManager.renewIfNeeded(ctx))
        assertNull(SessionManager.getSavedCredentials(ctx))
        SessionManager.saveCredentials(ctx, "ana@x.io", "secret123")
        // With the server stopped, ApiClient reports status -1 for no response. Renewal then fails
        // but must keep the credentials, since no response says nothing about the password.
        StubServer.stop()
        assertEquals(-1, ApiClient.get(base, "/api/auth/me", null).statusCode)
        assertFalse(SessionManager.renewIfNeeded(ctx))
        assertNotNull(SessionManager.getSavedCredentials(ctx))
    }
}
