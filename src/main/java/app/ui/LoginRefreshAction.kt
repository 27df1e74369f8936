package app.ui

import com.taldetor.app.LoginActivity

/**
 * Every mode, including unknown ones, does the same thing: it refreshes the activity.
 */
class LoginRefreshAction(
    private val activity: LoginActivity,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> activity.refresh()
            else -> activity.refresh()
        }
    }
}
