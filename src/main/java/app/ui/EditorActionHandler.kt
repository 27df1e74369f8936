/*
 * Handles the keyboard action key for the login and signup forms: mode 0 casts the host to
 * LoginActivity and submits the login, and any other mode casts it to SignupActivity and attempts
 * signup.
 */
package app.ui

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taldetor.app.LoginActivity
import com.taldetor.app.SignupActivity

class EditorActionHandler(val host: AppCompatActivity, val mode: Int) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView, actionId: Int, e: KeyEvent?): Boolean {
        when (mode) {
            0 -> {
                val a = host as LoginActivity
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    a.submitLogin()
                    return true
                }
                // Only IME_ACTION_DONE is consumed here; returning false lets other actions get
                // their default handling.
                return false
            }
            else -> {
                val a = host as SignupActivity
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    a.attemptSignup()
                    return true
                }
                return false
            }
        }
    }
}
