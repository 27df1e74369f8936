package app.ui

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.taldetor.app.R
import com.taldetor.app.SignupActivity
import kotlinx.coroutines.launch

/**
 * Click listener for SignupActivity.
 * @flag 0 = close the screen with a transition
 * @flag 1 = toggle the referral section
 * @flag 2 = submit the signup form
 * @flag other = Google sign-up
 */
class SignupClickListener(
    private val activity: SignupActivity,
    private val flag: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (flag) {
            0 -> {
                activity.finish()
                // Called right after finish() so that the exit uses these animations instead of
                // the default ones.
                activity.overridePendingTransition(R.anim.fade_in_slow, R.anim.slide_out_down)
            }
            1 -> {
                // Read before the change. True means the section is hidden now and is about to be
                // shown.
                val visible = activity.binding.referralLayout.visibility != View.VISIBLE
                val transition = AutoTransition()
                transition.setDuration(220L)
                TransitionManager.beginDelayedTransition(activity.binding.root, transition)
                activity.binding.referralLayout.visibility = if (visible) View.VISIBLE else View.GONE
                activity.binding.btnReferralToggle.setTextColor(
                    ContextCompat.getColor(activity, if (visible) R.color.accent else R.color.text_hint)
                )
            }
            2 -> activity.attemptSignup()
            else -> {
                val clientId = activity.googleClientId
                // Without googleClientId there is nothing to sign up with, so the generic error is
                // shown and no coroutine starts.
                if (clientId == null) {
                    activity.showError(activity.getString(R.string.error_google_generic))
                } else {
                    // Clears any earlier error and enters the loading state. Only
                    // SignupSubmitCoroutine's failure paths turn loading off again.
                    activity.binding.errorText.visibility = View.GONE
                    activity.setGoogleLoading(true)
                    activity.lifecycleScope.launch(block = SignupSubmitCoroutine(activity, clientId))
                }
            }
        }
    }
}
