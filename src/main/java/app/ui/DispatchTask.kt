/*
 * Runnable that carries one of two deferred actions, chosen by which constructor built it. Mode 0
 * resumes a deferred page load on MainActivity, and mode 1 posts a notification using the bridge
 * activity's application context.
 */
package app.ui

import app.shell.AppUtils
import com.taldetor.app.MainActivity
import com.taldetor.app.core.Bridge
import kotlin.jvm.internal.Ref

class DispatchTask private constructor(
    private val mode: Int,
    private val target: Any,
    private val code: String,
    private val payload: Any,
    private val requestCode: Int
) : Runnable {

    constructor(target: Bridge, code: String, payload: String, requestCode: Int) :
        this(1, target, code, payload, requestCode)

    /**
     * The arguments are reordered into the shared fields: the flag becomes target, the route
     * becomes code and the activity becomes payload. run() casts them back.
     */
    constructor(navigated: Ref.BooleanRef, requestCode: Int, activity: MainActivity, route: String) :
        this(0, navigated, route, activity, requestCode)

    override fun run() {
        when (mode) {
            0 -> (payload as MainActivity).loadDeferredUrl(
                target as Ref.BooleanRef, requestCode, code
            )
            else -> {
                val activity = (target as Bridge).activity
                AppUtils.postNotification(activity.applicationContext, code, payload as String, requestCode)
            }
        }
    }
}
