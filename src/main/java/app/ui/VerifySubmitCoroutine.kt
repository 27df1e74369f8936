package app.ui

import app.shell.AuthOutcome
import app.shell.SessionManager
import com.taldetor.app.VerifyActivity

internal suspend fun verifySubmitCoroutine(activity: VerifyActivity) {
    // Any mode other than "email" resends an OTP to the target.
    val failure = if (activity.mode == "email") {
        SessionManager.network.resendVerification("https://app.example", activity.target)
    } else {
        SessionManager.network.resendOtp("https://app.example", activity.target)
    }
    // A null failure means the resend succeeded, so the countdown starts again.
    if (failure == null) {
        activity.startCountdown()
    } else {
        // The button is re-enabled only on failure so the user can retry. On success it stays as
        // the countdown leaves it.
        activity.binding.submitButton.isEnabled = true
        // Resend failures are reported with status 429.
        VerifyActivity.showError(
            activity,
            VerifyActivity.getErrorMessage(activity, AuthOutcome.Failure(failure, null, 429))
        )
    }
}
