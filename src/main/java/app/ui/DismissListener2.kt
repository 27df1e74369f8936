/*
 * Dialog dismiss handler: action 0 recreates the target as a SettingsActivity, and any other
 * action calls the target as a no-argument function.
 */
package app.ui

import android.content.DialogInterface
import com.taldetor.app.SettingsActivity

internal class DismissListener2(private val action: Int, private val target: Any) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        when (action) {
            0 -> (target as SettingsActivity).recreate()
            else -> (target as Function0<*>).invoke()
        }
    }
}
