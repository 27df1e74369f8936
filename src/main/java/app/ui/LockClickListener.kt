/*
 * Click handler for LockActivity buttons, chosen by an action code: 0 starts the auth flow and 1
 * authenticates the user. Any other code first asks for confirmation in a dialog.
 */
package app.ui

import android.view.View
import com.taldetor.app.LockActivity
import com.taldetor.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class LockClickListener(private val activity: LockActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                activity.startAuthFlow()
            }
            1 -> {
                activity.authenticateUser()
            }
            else -> {
                // The positive button passes control to DialogClickHandler with code 0. Cancel has
                // no listener, so it only dismisses the dialog.
                val dialog = MaterialAlertDialogBuilder(activity)
                dialog.setTitle(R.string.lock_dialog_title)
                dialog.setMessage(R.string.lock_dialog_message)
                dialog.setPositiveButton(R.string.lock_dialog_confirm, DialogClickHandler(activity, 0))
                dialog.setNegativeButton(android.R.string.cancel, null)
                dialog.show()
            }
        }
    }
}
