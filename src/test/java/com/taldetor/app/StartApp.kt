package com.taldetor.app

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.google.GoogleStandIn

/**
 * The README's start command: launches the app's launcher, SplashActivity, in Robolectric against
 * the server that `-Dtaldetor.server` names, and prints the screen it ends on and what it shows.
 * The Google sign-in stand-in is joined here. Surefire runs it only when asked for by name
 * (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [GoogleStandIn.Availability::class, GoogleStandIn.Credentials::class],
    instrumentedPackages = ["com.google.android.gms.common", "androidx.credentials"],
)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<App>()
        AppHost.animationsOff()
        val screen = AppHost.run(Intent(app, SplashActivity::class.java))
        println("Screen: " + screen.javaClass.simpleName)
        AppHost.texts(screen).forEach { println("  " + it) }
    }
}
