/*
 * Positive-button handler for the settings screen's confirmation dialogs, chosen by a code. Code 0
 * signs out, 1 clears the WebView cache, 2 opens security settings, and any other code opens
 * notification settings.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.webkit.WebView
import android.widget.Toast
import androidx.work.WorkManager
import app.shell.AppUtils
import app.shell.SessionManager
import com.taldetor.app.LoginActivity
import com.taldetor.app.R
import com.taldetor.app.SettingsActivity

internal class SettingsDialogClickListener(
    private val activity: SettingsActivity,
    private val action: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> {
                // Log out confirmed
                SessionManager.clearSession(activity)
                WorkManager.getInstance(activity).cancelAllWork()
                AppUtils.clearLocalData(activity)
                // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back cannot
                // return to signed-in screens.
                activity.startActivity(
                    Intent(activity, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                activity.finish()
            }
            1 -> {
                // Clear cache confirmed
                runCatching {
                    // A temporary WebView is created only to clear the app-wide WebView cache,
                    // then destroyed. Any failure is ignored, and the toast still shows.
                    val wv = WebView(activity)
                    wv.clearCache(true)
                    wv.destroy()
                }
                Toast.makeText(activity, R.string.settings_cache_cleared, Toast.LENGTH_SHORT).show()
                activity.recreate()
            }
            2 -> {
                // Open security settings
                runCatching {
                    activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                }
            }
            else -> {
                // Open notification settings
                activity.openNotificationSettings()
            }
        }
    }
}
