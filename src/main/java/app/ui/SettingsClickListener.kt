/*
 * Click handler for the settings screen rows, with one branch per action code. Navigation branches
 * reuse MainActivity with SINGLE_TOP and pass an extra naming what to open. Page links go through
 * SettingsActivity helpers. Sign-out and cache clearing only show a confirmation dialog, whose
 * positive button goes to SettingsDialogClickListener. Codes 10 and 11 change the alert interval
 * and the app language.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.shell.AppUtils
import app.shell.ServerConfig
import app.shell.SessionManager
import com.taldetor.app.MainActivity
import com.taldetor.app.R
import com.taldetor.app.SettingsActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

internal class SettingsClickListener(
    private val activity: SettingsActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.finish()
            1 -> {
                // If MainActivity fails to start, the error is swallowed and the tap has no
                // effect.
                runCatching {
                    activity.startActivity(
                        Intent(activity, MainActivity::class.java)
                            .putExtra("openUpdate", true)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                }
            }
            // Shares the web address built from the web_url string and BASE_URL.
            2 -> activity.shareText(activity.getString(R.string.web_url, ServerConfig.BASE_URL))
            3 -> {
                // Opens the market details page for this package. Any exception is captured in
                // result instead of being thrown.
                val result = runCatching {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
                    )
                }
                if (result.exceptionOrNull() != null) {
                    // Fall back to opening the website if market intent fails.
                    runCatching {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(ServerConfig.BASE_URL))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            }
            // Opens the support page inside MainActivity through the openUrl extra.
            4 -> activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .putExtra("openUrl", ServerConfig.BASE_URL + "/support")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            // Codes 5 to 7 open pages by slug through openWebPage.
            5 -> activity.openWebPage("privacy")
            6 -> activity.openWebPage("terms")
            7 -> activity.openWebPage("risk-disclosure")
            8 -> {
                // Sign out with confirmation
                val dialog = MaterialAlertDialogBuilder(activity)
                dialog.setTitle(R.string.settings_logout_title)
                dialog.setMessage(R.string.settings_logout_desc)
                dialog.setPositiveButton(R.string.settings_logout_confirm, SettingsDialogClickListener(activity, 0))
                dialog.setNegativeButton(android.R.string.cancel, null)
                dialog.show()
            }
            // Code 9 shows the admin sign-out toast, passes openUpgrade to MainActivity and closes
            // settings.
            9 -> {
                Toast.makeText(activity, R.string.settings_admin_signing_out, Toast.LENGTH_SHORT).show()
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .putExtra("openUpgrade", true)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                )
                activity.finish()
            }
            10 -> {
                // Both arrays are read with the same index, so their entries must line up.
                val options = activity.resources.getStringArray(R.array.interval_options)
                val minutes = activity.resources.getIntArray(R.array.interval_minutes)
                val current = SessionManager.getPrefs(activity).getInt("alerts_interval_min", 15)
                // The preselected item is the first index whose minutes equal the stored interval,
                // which defaults to 15. If nothing matches, index 0 is used. For example, minutes
                // 5, 15, 30 with 15 stored gives index 1.
                var idx = 0
                for (i in minutes.indices) {
                    if (current == minutes[i]) {
                        idx = i
                        break
                    }
                }

                val dialog = MaterialAlertDialogBuilder(activity)

                dialog.setTitle(R.string.settings_alert_interval_desc)
                // The selection goes to DialogClickListener with code 1, which is given the
                // minutes array.
                dialog.setSingleChoiceItems(options, idx, DialogClickListener(activity, minutes, 1))
                dialog.setNegativeButton(android.R.string.cancel, null)
                dialog.show()
            }
            11 -> {
                // Toggle language
                var cur = AppCompatDelegate.getApplicationLocales().toLanguageTags()
                // A blank app locale list means the system default applies, so the default's tag
                // decides the current language.
                if (cur.isBlank()) cur = Locale.getDefault().toLanguageTag()
                // Any tag starting with "fa" switches to English; every other language switches to
                // Persian.
                val newTag = if (cur.startsWith("fa")) "en" else "fa"
                // AppCompat applies the new per-app locale and recreates running activities
                // itself.
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(newTag))
            }
            else -> {
                // Clear cache with confirmation
                val dialog = MaterialAlertDialogBuilder(activity)
                dialog.setTitle(R.string.settings_clear_cache_title)
                // The message includes the current cache size, formatted by
                // SettingsActivity.formatSize.
                dialog.setMessage(
                    activity.getString(
                        R.string.settings_clear_cache_desc,
                        SettingsActivity.formatSize(AppUtils.getCacheSize(activity))
                    )
                )
                dialog.setPositiveButton(R.string.settings_clear_cache_confirm, SettingsDialogClickListener(activity, 1))
                dialog.setNegativeButton(android.R.string.cancel, null)
                dialog.show()
            }
        }
    }
}
