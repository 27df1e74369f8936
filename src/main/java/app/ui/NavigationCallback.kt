/*
 * Web view callback that ignores the script result and, once it arrives, resumes the deferred page
 * load with the stored flag, code and route.
 */
package app.ui

import android.webkit.ValueCallback
import com.taldetor.app.MainActivity
import kotlin.jvm.internal.Ref

class NavigationCallback(
    private val navigated: Ref.BooleanRef,
    private val code: Int,
    private val activity: MainActivity,
    private val route: String
) : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {
        activity.loadDeferredUrl(navigated, code, route)
    }
}
