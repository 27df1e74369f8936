/*
 * Copies the diagnostics text to the clipboard with a short toast, or offers it to other apps
 * through a share chooser. The mode fixed at construction picks which one. The text is read from
 * the shared reference at click time, so whatever was stored there last is what gets copied or
 * shared.
 */
package app.ui

import android.content.Intent
import android.view.View
import com.taldetor.app.LoginActivity
import com.taldetor.app.R
import kotlin.jvm.internal.Ref

class DiagnosticsClickListener(
    private val activity: LoginActivity,
    private val diagnostics: Ref.ObjectRef<String>,
    private val mode: Int // 0 = copy to clipboard, else = share
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val cm = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                    as android.content.ClipboardManager
                cm.setPrimaryClip(
                    android.content.ClipData.newPlainText("NOVA diagnostics", diagnostics.element)
                )
                android.widget.Toast.makeText(activity, R.string.diagnostics_copied, android.widget.Toast.LENGTH_SHORT)
                    .show()
            }
            else -> runCatching {
                val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(android.content.Intent.EXTRA_SUBJECT, "NOVA Android diagnostics")
                    putExtra(Intent.EXTRA_TEXT, diagnostics.element)
                }
                // If launching the chooser throws, for example because no activity can handle it,
                // the surrounding runCatching catches it and the click does nothing.
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.diagnostics_title)))
            }
        }
    }
}
