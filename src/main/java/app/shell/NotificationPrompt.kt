/*
 * Zero-argument callback whose kinds both work through SessionManager's preferences for the given
 * FragmentActivity.
 */
package app.shell

import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Kind 0 asks for the notification permission once; any other kind turns the
 *  biometric lock on and confirms it with a toast. */
class NotificationPrompt(
    private val activity: FragmentActivity,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // Checks the notif_asked flag so the prompt runs at most once.
                if (!SessionManager.getPrefs(activity).getBoolean("notif_asked", false)) {
                    // The flag is saved before any request, so a dismissed dialog, or a device
                    // below API 33 where no dialog appears, still counts as asked.
                    SessionManager.getPrefs(activity).edit().putBoolean("notif_asked", true).apply()
                    if (Build.VERSION.SDK_INT >= 33 &&
                        ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                    ) {
                        // The activity's permission result arrives with request code 4100.
                        ActivityCompat.requestPermissions(activity, arrayOf("android.permission.POST_NOTIFICATIONS"), 4100)
                    }
                }
            }

            else -> {
                // Saves the lock setting before the confirmation toast is shown.
                SessionManager.setBiometricLock(activity, true)
                Toast.makeText(activity, 2131886115, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
