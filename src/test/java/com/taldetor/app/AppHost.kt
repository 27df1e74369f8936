package com.taldetor.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.shell.SessionManager
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/**
 * Does the host's part of a run under Robolectric: it starts the activities the app asks for, lets
 * the main looper run while the app's background work (network) gets real time, and reads what a
 * screen shows.
 */
object AppHost {
    /**
     * Starts the server stand-in on a free port with a clean state and points the app's server
     * setting at it. SessionManager keeps its preferences across Robolectric's fresh applications,
     * so they are dropped here too.
     */
    fun serve(): StubServer {
        val field = SessionManager::class.java.getDeclaredField("prefs")
        field.isAccessible = true
        field.set(SessionManager, null)
        StubServer.start()
        System.setProperty("taldetor.server", StubServer.baseUrl)
        animationsOff()
        return StubServer
    }

    /**
     * Sets the device's animator scale to 0, so the app's endless animations (the boot glyph's
     * float, the breathing hero) don't keep Robolectric's frame clock running ahead.
     */
    fun animationsOff() {
        val resolver = ApplicationProvider.getApplicationContext<App>().contentResolver
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** Runs the main looper over [ms] of app time, giving background threads real time meanwhile. */
    fun settle(ms: Long = 2000) {
        var t = 0L
        while (t < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            t += 50
        }
    }

    /** Creates, starts and resumes the activity that [intent] names. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The next activity the app asked for, or null. */
    fun nextStarted(): Intent? =
        shadowOf(ApplicationProvider.getApplicationContext<App>()).nextStartedActivity

    /** Starts [first], then every activity the app starts in turn; returns the last screen. */
    fun run(first: Intent, settleMs: Long = 6000): Activity {
        var current: Activity = start(first)
        while (true) {
            settle(settleMs)
            val next = nextStarted() ?: return current
            current = start(next)
        }
    }

    /** The texts of the visible text views (buttons included) of [activity]'s screen. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }
}
