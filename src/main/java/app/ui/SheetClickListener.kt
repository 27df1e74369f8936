/*
 * Dispatches a click by the mode fixed at construction and casts host and data to the types that
 * branch needs, so a wrong pairing throws ClassCastException. Mode 0 leaves the actual reset to a
 * confirmation dialog, mode 1 moves through onboarding pages, and mode 2 closes its sheet before
 * handling notification permission.
 */
package app.ui

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.binding.OnboardingViews
import app.shell.AppUtils
import app.shell.NoOpCallback
import app.shell.NotificationPrompt
import app.shell.SessionManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.taldetor.app.LoginActivity
import com.taldetor.app.OnboardingActivity
import com.taldetor.app.R
import com.taldetor.app.SignupActivity

/**
 * Click handler for the login reset sheet (mode 0), the onboarding next
 * button (mode 1) and the permission sheet (mode 2).
 */
class SheetClickListener private constructor(
    private val mode: Int,
    private val host: FragmentActivity,
    private val data: Any?,
) : View.OnClickListener {

    /**
     * Mode 2 never casts host to a specific activity, so any FragmentActivity works here.
     */
    constructor(sheet: BottomSheetDialog, host: FragmentActivity) : this(2, host, sheet)

    constructor(host: AppCompatActivity, data: Any?, mode: Int) : this(mode, host, data)

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val activity = host as LoginActivity
                val sheet = data as BottomSheetDialog
                // Reset asks for confirmation first.
                val confirm = MaterialAlertDialogBuilder(activity)
                confirm.setTitle(R.string.login_reset_confirm_title)
                confirm.setMessage(R.string.login_reset_confirm_msg)
                // The sheet is passed along so that DialogClickListener mode 0 can dismiss it
                // after the reset; cancel only closes this dialog.
                confirm.setPositiveButton(R.string.action_confirm_reset, DialogClickListener(activity, sheet, 0))
                confirm.setNegativeButton(android.R.string.cancel, null)
                confirm.show()
            }
            1 -> {
                val activity = host as OnboardingActivity
                val binding = data as OnboardingViews
                // With 3 slides, pages 0 and 1 move forward one page. Page 2 opens signup and
                // finishes onboarding, so back does not return to it.
                if (activity.currentPage < activity.slides.size - 1) {
                    binding.pager.currentItem = activity.currentPage + 1
                } else {
                    activity.startActivity(Intent(activity, SignupActivity::class.java))
                    activity.finish()
                }
            }
            else -> {
                val sheet = data as BottomSheetDialog
                sheet.dismiss()
                val title = host.getString(2131886248)
                val message = host.getString(2131886119)
                // If a rationale should be shown, that path is taken; otherwise a direct request
                // is attempted.
                if (AppUtils.shouldExplainPermission(host)) {
                    val cancel = host.getString(android.R.string.cancel)
                    AppUtils.showPermissionRationale(
                        host, title, message, cancel, NoOpCallback.PRIMARY, NotificationPrompt(host, 1))
                } else if (!AppUtils.requestPermission(
                        host, title, message, NoOpCallback.SECONDARY, NotificationPrompt(host, 2)) &&
                    AppUtils.isPermissionGranted(host)) {
                    // Notifications are marked enabled, with a toast, only when requestPermission
                    // returns false and the permission is already granted.
                    SessionManager.setNotificationsEnabled(host, true)
                    Toast.makeText(host, 2131886115, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
