/*
 * Delayed task for VerifyActivity: mode 0 starts the breathing animation on the icon stage, and
 * any other mode opens the main screen.
 */
package app.ui

import app.shell.SessionManager
import com.taldetor.app.VerifyActivity

class VerifyDelayedRunnable(
    private val activity: VerifyActivity,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                SessionManager.startBreathing(activity.binding.verifyIconStage)
            }
            else -> {
                activity.goToMain()
            }
        }
    }
}
