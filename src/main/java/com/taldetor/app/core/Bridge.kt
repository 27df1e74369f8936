package com.taldetor.app.core

import android.webkit.JavascriptInterface
import app.shell.NotificationPermissionTask
import app.shell.ShareOrTabTask
import app.ui.DispatchTask
import com.taldetor.app.MainActivity

/** The page's `TaldetorNative`: each call runs its task on the main thread. */
class Bridge(val activity: MainActivity) {

    @JavascriptInterface
    fun onTab(name: String) = activity.runOnUiThread(ShareOrTabTask(this, name, 1))

    @JavascriptInterface
    fun webLogout() = activity.runOnUiThread { activity.logout(false) }

    @JavascriptInterface
    fun shareText(text: String) = activity.runOnUiThread(ShareOrTabTask(this, text, 0))

    @JavascriptInterface
    fun postNotification(title: String, body: String, id: Int) =
        activity.runOnUiThread(DispatchTask(this, title, body, id))

    @JavascriptInterface
    fun requestNotificationPermission() = activity.runOnUiThread(NotificationPermissionTask(this, 0))

    @JavascriptInterface
    fun startDeferredPrompts() = activity.runOnUiThread(NotificationPermissionTask(this, 1))
}
