/*
 * Mode picks the click action: 0 and unknown modes install the downloaded APK, 1 retries loading,
 * and 3 and 4 both start the update download.
 */
package app.ui

import android.view.View
import com.taldetor.app.MainActivity
import com.taldetor.app.R

class MainClickListener(
    private val activity: MainActivity,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> activity.installDownloadedApk()
            1 -> activity.retryLoad()
            2 -> {
                activity.vibrate(6)
                // During boot the alerts tab waits in pendingTabId; otherwise the page's fzGo
                // switches to it directly.
                if (activity.bootActive) activity.pendingTabId = R.id.tab_alerts
                else activity.evaluateWithFallback("fzGo('alerts')")
            }
            3 -> activity.startUpdateDownload()
            4 -> activity.startUpdateDownload()
            else -> activity.installDownloadedApk()
        }
    }
}
