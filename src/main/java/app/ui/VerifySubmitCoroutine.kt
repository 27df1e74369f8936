/*
 * Resends the code, by email when mode is "email" and otherwise as an OTP to target. A null
 * failure restarts the countdown; otherwise the resend button is enabled again and the error is
 * shown.
 */
package app.ui

import app.shell.AuthOutcome
import app.shell.ServerConfig
import app.shell.SessionManager
import com.taldetor.app.VerifyActivity

internal suspend fun verifySubmitCoroutine(activity: VerifyActivity) {
    val failure = if (activity.mode == "email") {
        SessionManager.resendVerification(ServerConfig.BASE_URL, activity.target)
    } else {
        SessionManager.resendOtp(ServerConfig.BASE_URL, activity.target)
    }
    if (failure == null) {
        activity.startCountdown()
    } else {
        activity.binding.btnResend.isEnabled = true
        // Resend failures are reported with status 429.
        activity.showError(activity.getErrorMessage(AuthOutcome.Failure(failure, null, 429)))
    }
}
