package app.shell

import android.content.Context
import android.content.Intent
import com.taldetor.app.core.Bridge

/** Kind 0 opens the share chooser for [payload]; any other kind selects the bottom tab it names. */
class ShareOrTabTask(
    private val bridge: Bridge,
    private val payload: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val intent = Intent("android.intent.action.SEND")
                intent.type = "text/plain"
                intent.putExtra("android.intent.extra.TEXT", payload)
                // Any failure to start the chooser is swallowed, such as no app handling SEND.
                runCatching {
                    val context: Context = bridge.activity
                    context.startActivity(Intent.createChooser(intent, context.getString(2131886497)))
                }
            }

            else -> {
                val activity = bridge.activity
                // Skips tab changes on a finishing or destroyed activity, whose views may already
                // be gone.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // Unknown names fall back to the last id.
                    val itemId = when (payload) {
                        "scanner" -> 2131362340
                        "record" -> 2131362339
                        "account" -> 2131362337
                        else -> 2131362338
                    }
                    // This id is none of the four mapped ids, so defaultTabId is always updated.
                    if (itemId != 2131362341) {
                        activity.defaultTabId = itemId
                    }
                    // Only assigns when the id differs, which avoids reselecting the current tab.
                    if (activity.binding.bottomNav.selectedItemId != itemId) {
                        // Keeps the selection listener from reacting to this programmatic change.
                        activity.suppressNavSelection = true
                        activity.binding.bottomNav.selectedItemId = itemId
                        activity.suppressNavSelection = false
                    }
                }
            }
        }
    }
}
