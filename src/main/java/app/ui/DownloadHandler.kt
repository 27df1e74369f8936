/*
 * Turns web view download requests into DownloadManager jobs saved to the public Downloads folder.
 * Each job forwards the web view's user agent and uses a file name guessed from the URL,
 * Content-Disposition and MIME type. If building or queueing the request throws, the URL is
 * instead handed to any app that can view it.
 */
package app.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import com.taldetor.app.MainActivity
import com.taldetor.app.R

/**
 * Handles file downloads initiated by the web view.
 * Falls back to opening the link in another app when the download cannot be queued.
 */
class DownloadHandler(
    private val activity: MainActivity
) : DownloadListener {

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        // Any exception from building, enqueueing or the toast leads to the fallback. The toast
        // shows only after enqueue has returned.
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                // The system notification stays visible during the download and after it
                // completes.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                addRequestHeader("User-Agent", userAgent)
                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // runCatching swallows failures such as no activity matching the intent, so a failed
            // fallback ends silently.
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // NEW_TASK lets the chosen app open in its own task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
        }
    }
}
