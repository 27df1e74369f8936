/*
 * Opens the login screen from onboarding and finishes onboarding, so Back does not return to it.
 */
package app.ui

import android.content.Intent
import android.view.View
import com.taldetor.app.LoginActivity
import com.taldetor.app.OnboardingActivity

class StartLoginClickListener(
    private val activity: OnboardingActivity,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Every action value, 0 or any other, leads to the same two steps.
        when (action) {
            0 -> {
                activity.startActivity(Intent(activity, LoginActivity::class.java))
                activity.finish()
            }
            else -> {
                activity.startActivity(Intent(activity, LoginActivity::class.java))
                activity.finish()
            }
        }
    }
}
