package app.ui

import android.view.View
import android.view.inputmethod.InputMethodManager
import app.system.ServiceHelper

/**
 * Hides the soft keyboard whenever the view gains focus. Losing focus does nothing.
 */
class VerifyFocusKeyboardListener : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            (ServiceHelper.inputMethodManager(view.context) as InputMethodManager?)
                ?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
