/*
 * Runnable that runs one of several MainActivity actions chosen by a numeric mode, so each can be
 * posted to a handler or view. Mode 1 is a watchdog that reposts itself every 9 seconds while boot
 * is active, escalating from reloading /app, to probing robots.txt, to showing an error. Several
 * modes first check that the activity is neither finishing nor destroyed, because a posted task
 * can run after it closes.
 */
package app.ui

import android.view.View
import app.shell.AppUtils
import app.shell.ServerConfig
import com.taldetor.app.MainActivity

class UiTask(
    private val activity: MainActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> activity.postUiRefresh()
            // Boot watchdog: retries the load, probes robots.txt once and gives up after repeated attempts.
            1 -> if (activity.bootActive) {
                // The count lives on the activity, so it grows across reposted ticks.
                activity.watchdogRecoveries++
                val recoveries = activity.watchdogRecoveries
                // Boot states not listed here return without reposting, which ends the watchdog.
                when (activity.bootState) {
                    MainActivity.INITIAL_STATE, MainActivity.LOADED_BOOT_STATE -> {
                        // Worked example: the first tick sets recoveries to 1 and reloads /app. A
                        // second tick in either state reaches 2, ends boot without an upgrade and
                        // shows the error, with no repost.
                        if (recoveries >= 2) {
                            activity.finishBoot(triggerUpgrade = false)
                            activity.pageLoaded = false
                            activity.showError()
                            return
                        } else {
                            activity.bootPending = true
                            activity.binding.webView.loadUrl("${ServerConfig.BASE_URL}/app")
                        }
                    }
                    // In the loading state, the first tick only loads robots.txt. The next tick
                    // drops the pending path, marks the web view as loaded, resets to the initial
                    // state and reloads /app.
                    MainActivity.LOADING_BOOT_STATE -> if (!activity.probeRobots) {
                        activity.probeRobots = true
                        activity.binding.webView.loadUrl("${ServerConfig.BASE_URL}/robots.txt")
                    } else {
                        activity.pendingPath = null
                        activity.webLoaded = true
                        activity.bootState = MainActivity.INITIAL_STATE
                        activity.bootPending = true
                        activity.binding.webView.loadUrl("${ServerConfig.BASE_URL}/app")
                    }
                    else -> return
                }
                // Reached only by the reload and probe branches.
                activity.mainHandler.postDelayed(UiTask(activity, 1), 9000L)
            }
            2 -> activity.postUiRefresh()
            3 -> if (!activity.isFinishing && !activity.isDestroyed) activity.triggerUpgrade()
            4 -> if (!activity.isFinishing && !activity.isDestroyed) activity.checkForUpdate(manual = false)
            5 -> activity.binding.webView.loadUrl("${ServerConfig.BASE_URL}/app")
            6, 9, 11 -> activity.navigateToPath("app", userInitiated = true)
            7 -> activity.binding.webView.evaluateJavascript(
                "window.TALDETOR_PUSH && TALDETOR_PUSH.refresh && TALDETOR_PUSH.refresh()", null
            )
            // Any exception from initialisation is discarded.
            8 -> runCatching {
                AppUtils.initialize(activity)
            }
            // Retries only while the loading overlay is still showing, so a load that finished
            // meanwhile is left alone.
            10 -> if (activity.binding.loadingOverlay.visibility == View.VISIBLE) {
                activity.retryLoad()
            }
            12 -> if (!activity.isFinishing && !activity.isDestroyed) {
                // Probes robots.txt only if boot is still in the loading state.
                if (activity.bootActive && activity.bootState == MainActivity.LOADING_BOOT_STATE) {
                    activity.binding.webView.loadUrl("${ServerConfig.BASE_URL}/robots.txt")
                }
            }
            else -> if (!activity.isFinishing && !activity.isDestroyed) activity.triggerUpgrade()
        }
    }
}
