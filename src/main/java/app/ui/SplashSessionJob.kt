package app.ui

import com.taldetor.app.SplashActivity

/** Runs the splash sequence. */
suspend fun SplashActivity.splashSessionJob() {
    // The sequence consists only of the splash delay.
    runSplashDelay()
}
