/*
 * Long-press handler for two screens. Kind 0 works on LoginActivity and opens a bottom sheet with
 * the activity's diagnostics text and submit, share, web-report and close buttons. Any other kind
 * works on VerifyActivity and pastes digits from the clipboard into the code fields.
 */
package app.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.taldetor.app.LoginActivity
import com.taldetor.app.R
import com.taldetor.app.VerifyActivity
import kotlin.jvm.internal.Ref

class LongClickHandler(val host: AppCompatActivity, val kind: Int) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        when (kind) {
            0 -> {
                // Long press opens the error report dialog with the collected diagnostics.
                val a = host as LoginActivity
                val sheet = BottomSheetDialog(a)
                val box = a.getLayoutInflater().inflate(R.layout.dialog_report_error, null)
                sheet.setContentView(box)
                val textureId = box.findViewById<TextView>(R.id.errorText)
                val submitBtn = box.findViewById<Button>(R.id.btnSubmitError)
                val btnShare = box.findViewById<Button>(R.id.btnShareError)
                val btnWeb = box.findViewById<Button>(R.id.btnWebReport)
                val btnClose = box.findViewById<Button>(R.id.btnCloseError)
                // Shared with the listeners so they can replace the text.
                val message = Ref.ObjectRef<String>()
                message.element = a.buildDiagnostics()
                textureId.setText(message.element)
                // The submit listener also gets the button and the text view. Share and web use
                // the same listener class with modes 0 and 1.
                submitBtn.setOnClickListener(LoginSubmitListener(submitBtn, a, message, textureId))
                btnShare.setOnClickListener(DiagnosticsClickListener(a, message, 0))
                btnWeb.setOnClickListener(DiagnosticsClickListener(a, message, 1))
                btnClose.setOnClickListener(SheetClickListener(a, sheet, 0))
                sheet.show()
                // Returning true consumes the long press, so no click follows it.
                return true
            }
            else -> {
                // Pastes the digits from the clipboard into the code fields.
                val a = host as VerifyActivity
                val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                // With no clipboard service, no clip or no text, the press is still consumed and
                // nothing changes.
                val clip0 = cm?.getPrimaryClip()?.getItemAt(0)?.getText()?.toString() ?: return true
                val digits = clip0.filter { it.isDigit() }.take(6)
                // Each field gets the digit at its index or is cleared. For example, clipboard
                // text "12-34" gives the digits "1234", which fill four fields and empty the rest.
                for ((i, d) in a.getOtpFields().withIndex()) {
                    d.setText(digits.getOrNull(i)?.toString() ?: "")
                }
                // Focus moves to the first empty field, or to index 5 once six digits are filled.
                // With "1234" that is field 4.
                a.getOtpFields()[digits.length.coerceAtMost(5)].requestFocus()
                return true
            }
        }
    }
}
