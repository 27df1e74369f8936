package receivers

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.taldetor.app.MainActivity

/** The update download's completion refreshes the update views at once. */
class DownloadReceiver(
    private val kind: Int,
    private val activity: MainActivity,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (id >= 0L && id == activity.downloadId) activity.postUiRefresh()
    }
}
