package app.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import app.shell.PushRegistrar
import app.shell.SessionManager
import com.taldetor.app.MainActivity
import com.taldetor.app.R

class MainResultCallback(
    private val activity: MainActivity,
    private val mode: Int,
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (mode) {
            // Mode 3 handles the file chooser result. No selection gives an empty array.
            3 -> {
                val uri = result as Uri?
                activity.fileChooserCallback?.onReceiveValue(
                    if (uri != null) arrayOf(uri) else emptyArray()
                )
                // Cleared after the single delivery, so a later result can never reach a stale
                // callback.
                activity.fileChooserCallback = null
            }
            else -> {
                // Every other mode is treated as a permission result, so the result must be a
                // Boolean.
                val granted = result as Boolean
                if (granted) {
                    PushRegistrar.syncState(activity)
                    if (SessionManager.auth.isAlertsPushEnabled(activity)) PushRegistrar.applyPending(activity)
                    if (activity.lockPending) activity.scheduleNotification()
                    Toast.makeText(activity, R.string.push_granted, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, R.string.push_denied, Toast.LENGTH_SHORT).show()

                    val builder = H1.e_2(activity)
                    builder.h(R.string.dialog_enable_push_title)
                    builder.e(R.string.push_denied)
                    builder.g(R.string.dialog_enable_push_btn, MainDialogListener(activity, 1))
                    builder.f()
                    builder.i()
                }
                // Reset whether the permission was granted or denied, so a pending lock is only
                // attempted once.
                activity.lockPending = false
                activity.postUiRefresh()
            }
        }
    }
}
