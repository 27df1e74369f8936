/*
 * Handles a dialog button press, with the constructor flag choosing the action. Flag 0 signs out
 * of the lock screen: it clears the session, cancels all scheduled WorkManager work, tells
 * AppUtils about the sign-out, then opens LoginActivity in a fresh task and finishes. Any other
 * flag opens the system notification settings for this app. The host must be the activity type its
 * flag casts to, or the cast throws ClassCastException.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.work.WorkManager
import app.shell.AppUtils
import app.shell.SessionManager
import com.taldetor.app.LockActivity
import com.taldetor.app.LoginActivity
import com.taldetor.app.MainActivity

class DialogClickHandler(private val host: AppCompatActivity, private val flag: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (flag) {
            0 -> {
                val activity = host as LockActivity
                SessionManager.clearSession(activity)
                WorkManager.getInstance(activity).cancelAllWork()
                AppUtils.onSignedOut(activity)
                // NEW_TASK with CLEAR_TASK removes the existing activities, so Back cannot return
                // to the lock screen.
                activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                ))
                activity.finish()
            }
            else -> {
                val activity = host as MainActivity
                // Any launch failure, such as no activity handling this settings action, is
                // discarded.
                runCatching {
                    activity.startActivity(
                        Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                    )
                }
            }
        }
    }
}
