package app.ui

import android.content.DialogInterface
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.taldetor.app.MainActivity

class DismissListener(val host: MainActivity, val dlg: BottomSheetDialog) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Only clear the overlay state if we are dismissing the dialog we were showing.
        if (host.loadingDialog === dlg) {
            host.loadingDialog = null
            host.updateBinding = null
        }
        // Polling stops and pending handler work is cleared on every dismiss, whichever dialog
        // closed.
        host.progressPolling = false
        host.mainHandler.removeCallbacksAndMessages(null)
    }
}
