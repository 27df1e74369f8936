/*
 * Submits a code for verification, by email or by OTP depending on the activity's mode, and acts
 * on the outcome. On Ok it saves the session, marks push registration done and opens the main
 * screen, after a success animation when animations are enabled. VerifyRedirect sends the user
 * back to login, prefilling the email in email mode, while Failure resets the form for another
 * try.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Toast
import app.shell.AuthOutcome
import app.shell.Ok
import app.shell.PushRegistrar
import app.shell.ServerConfig
import app.shell.SessionManager
import com.taldetor.app.LoginActivity
import com.taldetor.app.R
import com.taldetor.app.VerifyActivity

internal suspend fun verifySuccessCoroutine(activity: VerifyActivity, code: String) {
    val outcome = if (activity.mode == "email") {
        SessionManager.verifyEmail(ServerConfig.BASE_URL, activity.target, code)
    } else {
        SessionManager.verifyOtp(ServerConfig.BASE_URL, activity.target, code)
    }
    when (outcome) {
        is Ok -> {
            SessionManager.saveSession(activity, outcome.token, outcome.user)
            PushRegistrar.markDone(activity)
            if (SessionManager.animationsEnabled(activity)) {
                SessionManager.stopBreathing(activity.binding.verifyIconStage)

                // Alpha is set to 0 first so the check fades in from invisible over 160 ms while
                // the ring pulses.
                activity.binding.successCheck.visibility = View.VISIBLE
                activity.binding.successCheck.alpha = 0f
                activity.binding.successCheck.animate().alpha(1f).setDuration(160).start()
                SessionManager.pulseRing(activity.binding.successRing)

                activity.binding.successIcon.scaleX = 0.4f
                activity.binding.successIcon.scaleY = 0.4f
                // The icon grows from 40% to full size in 380 ms, overshooting past 1 before
                // settling.
                activity.binding.successIcon.animate()
                    .scaleX(1f).scaleY(1f)
                    .setDuration(380)
                    .setInterpolator(OvershootInterpolator(1.7f))
                    .start()
                activity.binding.successText.alpha = 0f
                activity.binding.successText.translationY = 12f
                // The text rises 12 px into place while fading in, starting at 120 ms and ending
                // at 420 ms, well before the 750 ms delay below.
                activity.binding.successText.animate()
                    .alpha(1f).translationY(0f).setStartDelay(120).setDuration(300).start()
                // runCatching keeps a vibration failure from blocking the move to Main. On API 26
                // and up the waveform waits 0 ms, buzzes 18, pauses 60 and buzzes 28, with -1
                // meaning no repeat; older devices buzz once for 18 ms.
                runCatching {
                    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0L, 18L, 60L, 28L), -1))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator?.vibrate(18L)
                    }
                }
                // Mode 1 opens Main once the animations have had time to finish.
                Handler(Looper.getMainLooper()).postDelayed(VerifyDelayedRunnable(activity, 1), 750)
            } else {
                // With animations off, the main screen opens at once.
                activity.goToMain()
            }
        }

        AuthOutcome.VerifyRedirect -> {
            activity.isSubmitting = false
            activity.setLoading(false)
            Toast.makeText(activity, R.string.email_in_use, Toast.LENGTH_SHORT).show()
            // In OTP mode the prefill is an empty string.
            activity.startActivity(
                Intent(activity, LoginActivity::class.java).putExtra(
                    "prefill_email", if (activity.mode == "email") activity.target else ""
                )
            )
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            activity.finish()
        }

        is AuthOutcome.Failure -> {
            // Clearing isSubmitting and the loading state lets the user submit again.
            activity.isSubmitting = false
            activity.setLoading(false)
            activity.showError(activity.getErrorMessage(outcome))
            // Every OTP field is emptied and focus returns to the first one, so the code can be
            // typed again from the start.
            activity.getOtpFields().forEach { it.setText("") }
            activity.getOtpFields()[0].requestFocus()
        }

        // verifyEmail and verifyOtp give no other outcome.
        else -> Unit
    }
}
