package app.ui

import app.shell.SessionManager
import com.taldetor.app.LoginActivity

/**
 * Runnable for LoginActivity.
 * @flag 0 = goToMain
 * @flag other = start breathing animation on hero core
 */
class LoginRunnable(
    private val activity: LoginActivity,
    private val flag: Int
) : Runnable {
    override fun run() {
        when (flag) {
            // Flags are the reverse of SignupRunnable: here 0 goes to main, and anything else
            // starts breathing.
            0 -> activity.goToMain()
            else -> SessionManager.startBreathing(activity.binding.heroCore)
        }
    }
}
