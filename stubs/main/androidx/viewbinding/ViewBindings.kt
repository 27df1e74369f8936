// Stand-in for androidx.viewbinding.ViewBindings (artifact androidx.viewbinding:viewbinding, not
// served here): the one member the app calls, compiled with the main code.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

object ViewBindings {
    /** The first view with [id] among [rootView]'s children (depth first), or null. */
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) {
            val found = rootView.getChildAt(i).findViewById<T>(id)
            if (found != null) return found
        }
        return null
    }
}
