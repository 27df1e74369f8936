package com.taldetor.app

import android.app.Application
import app.shell.CrashHandler

/** Installs the crash log writer before anything else runs. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(Thread.getDefaultUncaughtExceptionHandler(), this))
    }
}
