/*
 * Handles the back gesture in one of four ways, chosen by `kind`. Kind 0 steps back through the
 * main activity's web view history, then requires a second press within 2200 ms to close the task,
 * keeping the first press time in the activity's `lastEventMs`. Kinds 1 and 2 finish their
 * activity with a fade. Any other kind pops a fragment back stack.
 */
package app.ui

import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.taldetor.app.MainActivity
import com.taldetor.app.R
import com.taldetor.app.SignupActivity
import com.taldetor.app.VerifyActivity

class BackPressHandler private constructor(val host: Any, val kind: Int, enabled: Boolean) : OnBackPressedCallback(enabled) {

    constructor(host: AppCompatActivity, kind: Int) : this(host, kind, true)

    /**
     * Uses kind 3 and starts disabled, so back presses reach this callback only after its owner
     * sets `isEnabled` to true.
     */
    constructor(fragmentManager: FragmentManager) : this(fragmentManager, 3, false)

    override fun handleOnBackPressed() {
        when (kind) {
            0 -> {
                val activity = host as MainActivity
                if (activity.binding.webView.canGoBack()) {
                    activity.binding.webView.goBack()
                } else {
                    val now = System.currentTimeMillis()
                    // If the first press at 1000 ms is stored and the next comes at 2500 ms, the
                    // gap of 1500 closes the task; a press at 4000 ms shows the toast again and
                    // becomes the new reference.
                    if ((now - activity.lastEventMs) < 2200) {
                        activity.finishAndRemoveTask()
                    } else {
                        activity.lastEventMs = now
                        Toast.makeText(activity, R.string.press_back_again, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            1 -> {
                val activity = host as SignupActivity
                activity.finish()
                activity.overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out)
            }
            2 -> {
                val activity = host as VerifyActivity
                activity.finish()
                activity.overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out)
            }
            else -> {
                val fm = host as FragmentManager
                // Pending commits are run first, so the count includes transactions committed just
                // before the press.
                fm.executePendingTransactions()
                if (fm.backStackEntryCount > 0) fm.popBackStackImmediate()
            }
        }
    }
}
