/*
 * Click handler for a non-null text: code 0 copies it to the clipboard, and other codes share it
 * in a caption. When the text is null, every tap does nothing.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import app.shell.ServerConfig
import com.taldetor.app.R
import com.taldetor.app.SettingsActivity

internal class TextActionClickListener(private val text: String?, private val activity: SettingsActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                if (text != null) {
                    // If no clipboard service is returned, the copy is skipped, but the copied
                    // toast still shows.
                    val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    cm?.setPrimaryClip(ClipData.newPlainText("Referral", text))
                    Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                if (text != null) {
                    // The caption format takes the text and BASE_URL as its two arguments.
                    activity.shareText(activity.getString(R.string.share_caption, text, ServerConfig.BASE_URL))
                }
            }
        }
    }
}
