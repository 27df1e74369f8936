/*
 * Click handler for the verify screen. Modes 0 and 1 both close the screen with a slide-back
 * animation, and mode 2 checks the entered code. Any other mode acts only once the countdown
 * reaches zero.
 */
package app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.taldetor.app.R
import com.taldetor.app.VerifyActivity
import kotlinx.coroutines.launch

class VerifyClickHandler(val activity: VerifyActivity, val mode: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                activity.finish()
                activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out)
            }
            1 -> {
                activity.finish()
                activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out)
            }
            2 -> activity.verifyCode()
            else -> {
                if (activity.countdownSeconds <= 0L) {
                    // Disabling the button first blocks repeat taps while the coroutine, which is
                    // tied to the activity's lifecycle, runs.
                    activity.binding.btnResend.setEnabled(false)
                    activity.lifecycleScope.launch {
                        verifySubmitCoroutine(activity)
                    }
                }
            }
        }
    }
}
