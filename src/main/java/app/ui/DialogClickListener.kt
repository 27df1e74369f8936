/*
 * Handles the positive button of two dialogs, chosen by mode: confirming a local reset from the
 * login screen, or picking an alerts interval in settings. Each branch casts host and data to what
 * its caller passed, so a mismatched mode, host or data throws ClassCastException.
 */
package app.ui

import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.work.WorkManager
import app.shell.AppUtils
import app.shell.SessionManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.taldetor.app.LoginActivity
import com.taldetor.app.R
import com.taldetor.app.SettingsActivity

class DialogClickListener(
    private val host: AppCompatActivity,
    private val data: Any?,
    private val mode: Int // 0 = reset confirm, else = alerts interval choice
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                val activity = host as LoginActivity
                val sheet = data as BottomSheetDialog
                // The session is cleared first; cancelling background work is wrapped so that a
                // WorkManager failure does not skip the local data wipe or the toast.
                SessionManager.clearSession(activity)
                runCatching {
                    WorkManager.getInstance(activity).cancelAllWork()
                }
                AppUtils.clearLocalData(activity)
                Toast.makeText(activity, R.string.login_reset_done, Toast.LENGTH_SHORT)
                    .show()
                sheet.dismiss()
            }
            else -> {
                val activity = host as SettingsActivity
                // The interval options, in minutes, are in the same order as the dialog items, so
                // which indexes straight into them; for example, which 2 stores mins[2].
                val mins = data as IntArray
                SessionManager.getPrefs(activity).edit()
                    .putInt("alerts_interval_min", mins[which]).apply()
                // apply() updates the in-memory preferences at once, so rescheduling here already
                // sees the new interval.
                AppUtils.rescheduleAlerts(activity)
                d.dismiss()
                // Recreating rebuilds the settings screen so it shows the saved interval.
                activity.recreate()
            }
        }
    }
}
