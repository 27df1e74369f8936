package app.ui

import android.content.DialogInterface
import com.taldetor.app.MainActivity

class DismissListener(val host: MainActivity, val dlg: H1.n_2) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Only clear the overlay state if we are dismissing the dialog we were showing.
        if (host.loadingDialog === dlg) {
            host.loadingDialog = null
            host.updateOverlay = null
        }
        // Polling stops and pending handler work is cleared on every dismiss, whichever dialog
        // closed.
        host.progressPolling = false
        host.handler.removeCallbacksAndMessages(null)
    }
}
