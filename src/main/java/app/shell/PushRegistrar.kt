package app.shell

import android.content.Context

/** Alert upkeep after a permission result or a verified sign-in. */
object PushRegistrar {
    /** Schedules or cancels the alert checks per the current session and settings. */
    fun syncState(ctx: Context) = AppUtils.rescheduleAlerts(ctx)

    /** Turns alerts on once the permission is granted. */
    fun applyPending(ctx: Context) = AppUtils.enableAlerts(ctx)

    /** The sign-in setup after a verified code. */
    fun markDone(ctx: Context) = AppUtils.onSignedIn(ctx)
}
