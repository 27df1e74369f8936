package com.taldetor.app

import android.app.Application
import app.shell.CrashHandler
import app.shell.prepareNotifications
import androidx.work.Configuration

/**
 * Installs the crash log writer before anything else runs, and the notification channels;
 * WorkManager starts on demand with the default configuration.
 */
class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(Thread.getDefaultUncaughtExceptionHandler(), this))
        prepareNotifications(this)
    }
}
