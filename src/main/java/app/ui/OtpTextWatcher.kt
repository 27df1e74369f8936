package app.ui

import android.text.Editable
import android.text.TextWatcher
import com.taldetor.app.VerifyActivity

/** Box [index] of the code: a typed digit moves focus to the next box, deleting moves it back. */
class OtpTextWatcher(private val activity: VerifyActivity, private val index: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val fields = activity.getOtpFields()
        if (s.isNullOrEmpty()) {
            if (index > 0) fields[index - 1].requestFocus()
        } else if (index < fields.size - 1) {
            fields[index + 1].requestFocus()
        }
    }
}
