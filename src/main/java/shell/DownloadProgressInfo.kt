package shell

/** One DownloadManager row: its status and byte counts. */
data class DownloadProgressInfo(val status: Int, val totalBytes: Long, val downloadedBytes: Long)
