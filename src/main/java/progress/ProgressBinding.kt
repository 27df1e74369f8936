package progress

import android.view.View

/** The update dialog's views that follow a download: its button, bar and status text. */
class ProgressBinding(
    val actionButton: View,
    val progress: View,
    val status: View,
    val kind: Int,
)
