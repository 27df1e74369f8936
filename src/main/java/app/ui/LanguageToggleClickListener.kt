/*
 * Toggles the per-app locale on each click through AppCompatDelegate.
 */
package app.ui

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

class LanguageToggleClickListener : View.OnClickListener {

    // Switches the app locale between Persian and English.
    override fun onClick(v: View?) {
        // An empty app locale list gives a blank tag, so the device default decides. For example,
        // a default of fa-IR switches to en, and en-US switches to fa.
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags().ifBlank {
            Locale.getDefault().toLanguageTag()
        }
        val target = if (current.startsWith("fa")) "en" else "fa"
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(target))
    }
}
