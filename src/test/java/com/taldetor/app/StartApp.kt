package com.taldetor.app

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: launches the app's launcher, SplashActivity, in Robolectric against
 * the server that `-Dtaldetor.server` names, and prints the screen it ends on and what it shows.
 * Surefire runs it only when asked for by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val screen = AppHost.run(Intent(app, SplashActivity::class.java))
        println("Screen: " + screen.javaClass.simpleName)
        AppHost.texts(screen).forEach { println("  " + it) }
    }
}
