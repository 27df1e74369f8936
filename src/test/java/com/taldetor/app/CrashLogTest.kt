/*
 * Checks that App.onCreate installs a crash handler. The handler writes crash-last.log in the
 * files directory, then passes the same throwable on to the handler that was the default before
 * it.
 */
package com.taldetor.app

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    @Test
    fun uncaughtExceptionWritesCrashLogThenReachesPreviousHandler() {
        val app = ApplicationProvider.getApplicationContext<App>()
        var seen: Throwable? = null
        // Set before onCreate, so this lambda is the previous handler the app's handler must chain
        // to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen = e }
        app.onCreate()
        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        val log = File(app.filesDir, "crash-last.log").readText()
        // The first line names the app and its version; the throwable's class and message appear
        // later in the log.
        assertEquals("Nimbus Android 2.5.0", log.lines().first())
        assertTrue(log.contains("IllegalStateException: boom"))
        assertSame(boom, seen)
    }
}
