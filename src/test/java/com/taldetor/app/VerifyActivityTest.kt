/*
 * Robolectric tests of the code-entry screen that Login and Signup open with a mode, email or
 * phone, and a target address. Before each test the stub server gets one account with an
 * unverified email and one with an unverified phone, and logging both in makes the server send the
 * codes that StubServer.lastCode reads back. Tests cover a right code, a wrong one, an address
 * verified elsewhere, the resend countdown with the server's rate limit, pasting and back.
 */
package com.taldetor.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import app.shell.ServerConfig
import app.shell.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class VerifyActivityTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val email = "ana@x.io"
    private val phone = "+15551234567"

    @Before
    fun setUp() {
        AppHost.serve()
        StubServer.addAccount(email, "secret123", emailVerified = false)
        StubServer.addAccount("bo@x.io", "secret123", phone = phone, phoneVerified = false)
        // Logins of the unverified accounts: the server sends an email code and an SMS code.
        runBlocking { for (e in listOf(email, "bo@x.io")) SessionManager.login(ServerConfig.BASE_URL, e, "secret123") }
    }

    @After fun tearDown() { StubServer.stop() }

    /** The screen as Login and Signup open it. */
    private fun open(mode: String, target: String): VerifyActivity = AppHost.start(
        Intent(app, VerifyActivity::class.java).putExtra("mode", mode).putExtra("target", target)
    )

    /**
     * Each character goes into the box that has focus at that moment, so six digits fill six boxes
     * only if every entry moves focus on to the next.
     */
    private fun VerifyActivity.type(digits: String) =
        digits.forEach { (window.decorView.findFocus() as EditText).setText(it.toString()) }

    private fun VerifyActivity.codeText() = getOtpFields().joinToString("") { it.text }

    private fun VerifyActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun sixRightDigitsStoreTheSessionShowSuccessAndOpenMain() {
        // The success state shows with animations on; frames then wait for the clock, or the
        // icon's endless breathing would keep every idle running.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        ShadowChoreographer.setPaused(true)
        val verify = open("email", email)
        assertEquals(app.getString(R.string.verify_title_email), verify.text(R.id.verify_title))
        assertTrue(verify.text(R.id.verify_body).contains(email))
        val code = StubServer.lastCode(email)!!
        verify.type(code.take(5))
        verify.findViewById<Button>(R.id.btn_verify).performClick()
        // Five digits are not a full code: pressing verify leaves the error text hidden.
        AppHost.settle(500)
        assertEquals(View.GONE, verify.findViewById<View>(R.id.error_text).visibility)

        verify.type(code.takeLast(1))
        verify.findViewById<Button>(R.id.btn_verify).performClick()
        AppHost.settle(300)
        // The sixth digit completes it: the session is saved and the success badge shows, then
        // after about a second Main opens with postAuth and a cleared task.
        assertNotNull(SessionManager.getToken(app))
        assertEquals(View.VISIBLE, verify.findViewById<View>(R.id.success_badge).visibility)
        AppHost.settle(1000)
        val main = AppHost.nextStarted()!!
        assertEquals(".MainActivity", main.component?.shortClassName)
        assertTrue(main.getBooleanExtra("postAuth", false))
        assertNotEquals(0, main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun wrongCodeClearsTheBoxesAndAnAlreadyVerifiedAddressGoesToLogin() {
        val sms = open("phone", phone)
        assertEquals(app.getString(R.string.verify_title_sms), sms.text(R.id.verify_title))
        // Adds one to each digit modulo 10, e.g. 093517 becomes 104628, so every position differs
        // and the typed code is always wrong.
        sms.type(StubServer.lastCode(phone)!!.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        sms.findViewById<Button>(R.id.btn_verify).performClick()
        AppHost.settle(500)
        val error = sms.findViewById<TextView>(R.id.error_text)
        assertEquals(app.getString(R.string.msg_code_wrong), error.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.error_foreground), error.currentTextColor)
        // A wrong code empties every box and puts focus back on the first.
        assertEquals("", sms.codeText())
        assertTrue(sms.getOtpFields()[0].hasFocus())

        // The address was verified meanwhile, on another device.
        val code = StubServer.lastCode(email)!!
        // Verifying through SessionManager first, as another device would, makes the screen's
        // correct entry meet an already verified address: a toast, then Login with the email
        // prefilled.
        runBlocking { SessionManager.verifyEmail(ServerConfig.BASE_URL, email, code) }
        val verify = open("email", email)
        verify.type(code)
        verify.findViewById<Button>(R.id.btn_verify).performClick()
        AppHost.settle(500)
        assertEquals(app.getString(R.string.email_in_use), ShadowToast.getTextOfLatestToast())
        val login = AppHost.nextStarted()!!
        assertEquals(".LoginActivity", login.component?.shortClassName)
        assertEquals(email, login.getStringExtra("prefill_email"))
        assertTrue(verify.isFinishing)
    }

    @Test
    fun resendWaitsForTheCountdownThenSendsANewCode() {
        val verify = open("email", email)
        val resend = verify.findViewById<Button>(R.id.btn_resend)
        // At 59 s the countdown still holds resend off and at 60.5 s it is on, so the countdown
        // ends between those two points.
        AppHost.settle(59_000)
        assertFalse(resend.isEnabled)
        AppHost.settle(1500)
        assertTrue(resend.isEnabled)

        // Within the server's minute since the login's code: refused.
        resend.performClick()
        AppHost.settle(500)
        assertEquals(app.getString(R.string.verify_error_rate_limited), verify.text(R.id.error_text))
        assertTrue(resend.isEnabled)

        val first = StubServer.lastCode(email)
        // Moves only the stub server's clock past its minute; the new code differs and resend goes
        // off again as the countdown restarts.
        StubServer.advanceClock(60)
        resend.performClick()
        AppHost.settle(500)
        assertNotEquals(first, StubServer.lastCode(email))
        assertFalse(resend.isEnabled)
    }

    @Test
    fun longPressPastesTheDigitsAndBackCloses() {
        val verify = open("email", email)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Only digits are kept and only six boxes exist: 12-34 56x7 yields 1234567, of which
        // 123456 fills the boxes, even from a long press on the third.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "12-34 56x7"))
        verify.getOtpFields()[2].performLongClick()
        assertEquals("123456", verify.codeText())
        // Back goes through the dispatcher and finishes the screen.
        verify.onBackPressedDispatcher.onBackPressed()
        assertTrue(verify.isFinishing)
    }
}
