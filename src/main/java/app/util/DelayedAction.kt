package app.util

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.binding.OnboardingViews
import app.shell.SessionManager
import app.ui.splashSessionCoroutine
import app.ui.splashSessionJob
import com.taldetor.app.LockActivity
import com.taldetor.app.R
import com.taldetor.app.SplashActivity
import com.taldetor.app.VerifyActivity
import kotlinx.coroutines.launch

/**
 * Posted task: mode 3 is one tick of VerifyActivity's resend countdown, 6 starts LockActivity's
 * auth flow, 7 plays Onboarding's entrance and 8 continues the splash; the target is that screen
 * (Onboarding's views for 7).
 */
class DelayedAction(private val mode: Int, private val target: Any) : Runnable {
    override fun run() {
        when (mode) {
            3 -> {
                // One tick a second on timerHandler until the count reaches 0, then Resend is enabled.
                val activity = target as VerifyActivity
                val handler = activity.timerHandler ?: Handler(Looper.getMainLooper()).also { activity.timerHandler = it }
                if (activity.countdownSeconds > 0L) {
                    activity.binding.btnResend.text = activity.getString(R.string.verify_resend_in, activity.countdownSeconds)
                    activity.countdownSeconds--
                    handler.postDelayed(this, 1000L)
                } else {
                    activity.binding.btnResend.setText(R.string.verify_resend)
                    activity.binding.btnResend.isEnabled = true
                }
            }
            6 -> (target as LockActivity).startAuthFlow()
            7 -> {
                // The first slide is laid out by now: its icon pops in.
                (target as OnboardingViews).pager.findViewById<View>(R.id.icon)
                    ?.let { SessionManager.popIn(it, 0L, 0.55f) }
            }
            else -> {
                // A stored token is checked with the server first; without one the splash only
                // tries a renewal from saved credentials.
                val activity = target as SplashActivity
                activity.lifecycleScope.launch {
                    val token = SessionManager.getToken(activity)
                    if (!token.isNullOrBlank()) splashSessionCoroutine(activity, token) else activity.splashSessionJob()
                }
            }
        }
    }
}
