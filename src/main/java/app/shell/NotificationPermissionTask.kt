/*
 * Runnable acting on the bridge's activity. Kind 0 prepares notifications, then either asks for
 * POST_NOTIFICATIONS through the activity's launcher, marking the request pending, or goes
 * straight to afterNotificationPermission. Any other kind schedules the deferred prompts through
 * runWhenReady at most once, guarded by deferredPromptsStarted.
 */
package app.shell

import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.ui.ResultHandler
import com.taldetor.app.core.Bridge

class NotificationPermissionTask(
    private val bridge: Bridge,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = bridge.activity
                prepareNotifications(activity)
                // Before API 33 there is no runtime notification permission, so no request is
                // made.
                if (Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                ) {
                    activity.notificationPermissionPending = true
                    activity.installLauncher.launch("android.permission.POST_NOTIFICATIONS")
                } else {
                    activity.afterNotificationPermission()
                }
            }

            else -> {
                val activity = bridge.activity
                if (!activity.deferredPromptsStarted) {
                    activity.deferredPromptsStarted = true
                    activity.runWhenReady(ResultHandler(activity, 2))
                }
            }
        }
    }
}
