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
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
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
     * so they are dropped here too. The device's keystore is there unless [keystore] is false.
     */
    fun serve(keystore: Boolean = true): StubServer {
        val field = SessionManager::class.java.getDeclaredField("prefs")
        field.isAccessible = true
        field.set(SessionManager, null)
        Security.removeProvider(DeviceKeyStore.name)
        if (keystore) Security.addProvider(DeviceKeyStore)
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

    /**
     * The device's part that Robolectric lacks: an "AndroidKeyStore" holding an AES key for each
     * alias, made on first use, so SessionManager opens its encrypted preferences as on a device.
     */
    object DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "the test device's keystore") {
        private val aesKeys = HashMap<String, Key>()

        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", Spi::class.java.name, null, null) {
                override fun newInstance(parameter: Any?) = Spi()
            })
        }

        class Spi : KeyStoreSpi() {
            override fun engineGetKey(alias: String, password: CharArray?): Key =
                aesKeys.getOrPut(alias) { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }
            override fun engineContainsAlias(alias: String) = true
            override fun engineIsKeyEntry(alias: String) = true
            override fun engineIsCertificateEntry(alias: String) = false
            override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
            override fun engineAliases(): Enumeration<String> = Collections.enumeration(aesKeys.keys)
            override fun engineSize() = aesKeys.size
            override fun engineDeleteEntry(alias: String) { aesKeys.remove(alias) }
            override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
            override fun engineGetCertificate(alias: String): Certificate? = null
            override fun engineGetCertificateAlias(cert: Certificate): String? = null
            override fun engineGetCreationDate(alias: String): Date? = null
            override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
                aesKeys[alias] = key
            }
            override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
                throw UnsupportedOperationException()
            override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
            override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
        }
    }
}
