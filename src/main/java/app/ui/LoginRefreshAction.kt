package app.ui

import com.taldetor.app.LoginActivity

/**
 * The success action of LoginClickListener 0's prompts (mode 0 biometric, 1 device credential).
 * Every mode, including unknown ones, does the same thing: it runs the activity's
 * continueWithGoogle.
 */
class LoginRefreshAction(
    private val activity: LoginActivity,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> activity.continueWithGoogle()
            else -> activity.continueWithGoogle()
        }
    }
}
