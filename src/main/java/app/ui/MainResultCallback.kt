/*
 * One class serves several roles, chosen by mode and by which interface method is called:
 * bottom-navigation selection and reselection, pull-to-refresh with its scroll check, and activity
 * results for the file chooser and the notification permission. The navigation and refresh methods
 * ignore mode; only onActivityResult branches on it. It reads and writes MainActivity state such
 * as defaultTabId, pendingTabId, fileChooserCallback and notificationPermissionPending.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.shell.PushRegistrar
import app.shell.SessionManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationBarView
import com.taldetor.app.MainActivity
import com.taldetor.app.R
import com.taldetor.app.SettingsActivity

/**
 * Modes 3 and 4 are results (file chooser, permission); 1 and 2 the bottom nav's selection and
 * reselection, 5 the pull to refresh and 0 its check whether the page can scroll up.
 */
class MainResultCallback(
    private val activity: MainActivity,
    private val mode: Int,
) : ActivityResultCallback<Any?>, NavigationBarView.OnItemSelectedListener,
    NavigationBarView.OnItemReselectedListener, SwipeRefreshLayout.OnRefreshListener,
    SwipeRefreshLayout.OnChildScrollUpCallback {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The settings tab opens SettingsActivity and returns before defaultTabId is set, so the
        // remembered tab stays a page tab.
        if (item.itemId == R.id.tabSettings) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
            return true
        }
        activity.defaultTabId = item.itemId
        // A selection the app makes itself (page tab sync, resume) sends nothing to the page.
        if (!activity.suppressNavSelection) {
            // During boot the chosen tab is only queued in pendingTabId.
            if (activity.bootActive) activity.pendingTabId = item.itemId
            else activity.navigateToTab(item.itemId)
        }
        return true
    }

    override fun onNavigationItemReselected(item: MenuItem) {
        activity.binding.webView.evaluateJavascript("window.fzTop && fzTop()", null)
    }

    override fun onRefresh() {
        activity.binding.webView.reload()
    }

    /**
     * Direction -1 asks whether the page can scroll up, so pull-to-refresh only starts when the
     * WebView is at its top.
     */
    override fun canChildScrollUp(parent: SwipeRefreshLayout, child: View?): Boolean =
        activity.binding.webView.canScrollVertically(-1)

    override fun onActivityResult(result: Any?) {
        when (mode) {
            3 -> {
                // A null Uri, meaning nothing was picked, still answers the WebView with an empty
                // array; the callback is then cleared so it is answered only once.
                val uri = result as Uri?
                activity.fileChooserCallback?.onReceiveValue(
                    if (uri != null) arrayOf(uri) else emptyArray()
                )
                activity.fileChooserCallback = null
            }
            else -> {
                // Every mode other than 3 treats the result as the permission Boolean.
                val granted = result as Boolean
                if (granted) {
                    PushRegistrar.syncState(activity)
                    if (SessionManager.isAlertsPushEnabled(activity)) PushRegistrar.applyPending(activity)
                    if (activity.notificationPermissionPending) activity.scheduleNotification()
                    Toast.makeText(activity, R.string.push_granted, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, R.string.push_denied, Toast.LENGTH_SHORT).show()

                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setTitle(R.string.dialog_enable_push_title)
                    builder.setMessage(R.string.push_denied)
                    builder.setPositiveButton(R.string.dialog_enable_push_btn, DialogClickHandler(activity, 1))
                    builder.setNegativeButton(android.R.string.cancel, null)
                    builder.show()
                }
                // This runs after both a grant and a denial.
                activity.notificationPermissionPending = false
                activity.postUiRefresh()
            }
        }
    }
}
