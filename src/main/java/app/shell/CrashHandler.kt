/*
 * Uncaught-exception handler that writes the stack trace, headed by app, Android version and
 * device lines, to a file in the app's files directory, then passes the crash to the previous
 * handler.
 */
package app.shell

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

internal class CrashHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
    private val app: Application,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Write failures are swallowed so the previous handler still runs.
        runCatching {
            val sw = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
            // writeText overwrites, keeping only the latest crash.
            File(app.filesDir, "crash-last.log").writeText(
                "Nimbus Android 2.5.0\n" +
                    "android ${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT})\n" +
                    "device ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}\n\n" +
                    "$sw"
            )
        }
        previousHandler?.uncaughtException(thread, throwable)
    }
}
