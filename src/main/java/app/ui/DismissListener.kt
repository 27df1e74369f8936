package app.ui

import android.content.DialogInterface
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.taldetor.app.MainActivity

class DismissListener(val host: MainActivity, val dlg: BottomSheetDialog) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Only clear the overlay state, stop polling and clear pending handler work if we are
        // dismissing the dialog we were showing: an older dialog's late dismiss leaves the newer one.
        if (host.loadingDialog === dlg) {
            host.loadingDialog = null
            host.updateBinding = null
            host.progressPolling = false
            host.mainHandler.removeCallbacksAndMessages(null)
        }
    }
}
