/*
 * Closes the lock screen through finishAndOpenMain and returns Unit as a no-argument callback.
 */
package app.ui

import com.taldetor.app.LockActivity

class LockActivityCallback(
    private val activity: LockActivity,
    private val flag: Int
) : () -> Any? {

    override fun invoke(): Any? {
        when (flag) {
            0 -> activity.finishAndOpenMain()
            else -> activity.finishAndOpenMain()
        }
        return Unit
    }
}
