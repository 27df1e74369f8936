/*
 * Tests the alert check from start to end. setUp registers an account on StubServer and replaces
 * WorkManager with a synchronous test instance. signIn stores a session and opens Main, as happens
 * after login. checks() lists the unfinished runs of the unique work named "alerts". posted()
 * waits for a run to leave RUNNING, then reads and cancels every notification. runCheck() tells
 * the test driver the period has passed before it reads. Since posted() empties the notification
 * shadow, each read returns only what the latest run posted.
 */
package app.shell

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.taldetor.app.App
import com.taldetor.app.AppHost
import com.taldetor.app.MainActivity
import com.taldetor.app.SettingsActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import stubs.server.StubServer

/** The periodic alert check as the app schedules it on sign-in and WorkManager's test driver runs it. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun up() {
        AppHost.serve().addAccount("a@x.io", "secret123")
        // Initialised before signIn, so the work Main enqueues lands in this test instance, whose
        // synchronous executor runs it on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Granted up front, so a missing notification permission cannot be the reason nothing is
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun down() { StubServer.stop() }

    /** Stores the session as sign-in does and opens Main with `postAuth`, as Login does. */
    private fun signIn() {
        SessionManager.saveSession(app, StubServer.issueToken("a@x.io"), JSONObject().put("email", "a@x.io"))
        AppHost.start<MainActivity>(Intent(app, MainActivity::class.java).putExtra("postAuth", true))
        AppHost.settle()
    }

    /** The scheduled checks that are still to run, with their interval in minutes. */
    private fun checks() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alerts").get()
        .filter { !it.state.isFinished }.map { it to it.periodicityInfo!!.repeatIntervalMillis / 60_000 }

    /** Waits while the check runs; returns "title|text" of what it posted. */
    private fun posted(id: UUID = checks().single().first.id): List<String> {
        var waits = 0
        // Polls at most 100 times, and each settle runs 100 ms of main-looper time. A run stuck in
        // RUNNING therefore gives up after about 10 s of app time instead of hanging the test.
        while (WorkManager.getInstance(app).getWorkInfoById(id).get()!!.state == WorkInfo.State.RUNNING && waits++ < 100) AppHost.settle(100)
        // Reads every notification the shadow holds, then cancels them all, so the next read
        // starts empty.
        return shadowOf(nm).allNotifications.map {
            "${it.extras.getString(Notification.EXTRA_TITLE)}|${it.extras.getString(Notification.EXTRA_TEXT)}"
        }.also { nm.cancelAll() }
    }

    /** Runs the check again once its period is met. */
    private fun runCheck(): List<String> {
        // single() fails the test if sign-in or a reschedule left no pending check, or more than
        // one.
        val id = checks().single().first.id
        // Marks the period of this periodic request as met, so the test driver runs its next
        // iteration now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(id)
        return posted(id)
    }

    @Test fun checkPostsEachNewAlertOnce() {
        StubServer.addAlert("a@x.io", "1", "Margin call", "Equity below 20%")
        signIn()
        // A fresh sign-in schedules the check every 15 minutes: 900 000 ms divided by 60 000 in
        // checks() gives 15.
        assertEquals(15L, checks().single().second)
        // The first run posts the alert that was already on the server.
        assertEquals(listOf("Margin call|Equity below 20%"), posted())
        // Alert "1" was posted by the last run, so a second run posts nothing.
        assertEquals(listOf<String>(), runCheck())
        StubServer.addAlert("a@x.io", "2", "Price alert", "BTC above 100k")
        // Only the newly added alert is posted; the one seen before is not posted again.
        assertEquals(listOf("Price alert|BTC above 100k"), runCheck())
    }

    @Test fun intervalChoiceReschedulesCheck() {
        signIn()
        val settings = AppHost.start<SettingsActivity>(Intent(app, SettingsActivity::class.java))
        // The second notification row opens the interval picker. Choosing item 1 must leave
        // exactly one pending check, now every 30 minutes.
        settings.binding.notificationRows.getChildAt(1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        assertEquals(30L, checks().single().second)
    }

    @Test fun signOutCancelsCheckAndForgetsSeenAlerts() {
        signIn()
        // Seeds a seen alert, so the test can see sign-out remove the whole set.
        SessionManager.getPrefs(app).edit().putStringSet("seen_alerts", setOf("1")).apply()
        val settings = AppHost.start<SettingsActivity>(Intent(app, SettingsActivity::class.java))
        // The manage button, followed by the dialog's positive button, is the sign-out path this
        // test drives.
        settings.binding.manageButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.settle(100)
        // No unfinished run remains under the unique name, so the periodic check is gone.
        assertEquals(listOf<Any>(), checks())
        assertNull(SessionManager.getPrefs(app).getStringSet("seen_alerts", null))
    }
}
