package app.ui

import app.shell.SessionManager
import com.taldetor.app.SignupActivity

/**
 * Runnable for SignupActivity.
 * @flag 0 = start breathing animation on hero core
 * @flag other = goToMain
 */
class SignupRunnable(
    private val activity: SignupActivity,
    private val flag: Int
) : Runnable {
    override fun run() {
        when (flag) {
            // Flag 0 starts the breathing animation. Every other flag goes to the main screen, the
            // reverse of LoginRunnable.
            0 -> SessionManager.startBreathing(activity.binding.heroCore)
            else -> activity.goToMain()
        }
    }
}
