/*
 * Switch handler for SettingsActivity that saves a boolean preference chosen by an action code.
 */
package app.ui

import android.widget.Toast
import app.shell.SessionManager
import com.taldetor.app.R
import com.taldetor.app.SettingsActivity

class PreferenceToggleLambda(val target: SettingsActivity, val action: Int) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) {
        when (action) {
            0 -> {
                SessionManager.setKeepSignedIn(target, on)
                // Turning keep-signed-in on with no saved credentials still stores the flag, but a
                // short toast warns the user.
                if (on && SessionManager.getSavedCredentials(target) == null) {
                    Toast.makeText(target, R.string.auth_keep_signed_in_no_creds, Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                // Code 1 stores lock_bg; every other code stores hide_content.
                SessionManager.getPrefs(target).edit().putBoolean("lock_bg", on).apply()
            }
            else -> {
                SessionManager.getPrefs(target).edit().putBoolean("hide_content", on).apply()
            }
        }
    }
}
