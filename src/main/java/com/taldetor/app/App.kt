package com.taldetor.app

import android.app.Application
import app.shell.CrashHandler
import app.shell.prepareNotifications

/** Installs the crash log writer before anything else runs, and the notification channels. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(Thread.getDefaultUncaughtExceptionHandler(), this))
        prepareNotifications(this)
    }
}
