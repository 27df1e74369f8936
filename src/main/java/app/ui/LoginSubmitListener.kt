/*
 * Handles the login submit button: it disables the button, then starts liveTestCoroutine in the
 * activity's lifecycleScope.
 */
package app.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.taldetor.app.LoginActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class LoginSubmitListener(
    private val btn: Button,
    private val activity: LoginActivity,
    private val body: Ref.ObjectRef<String>,
    private val output: TextView
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Disabled before launching, so that repeat taps cannot start overlapping coroutines. This
        // listener never re-enables it. The body holder is shared, so the coroutine reads whatever
        // value it holds at that time.
        btn.setEnabled(false)
        activity.lifecycleScope.launch { liveTestCoroutine(activity, body, output, btn) }
    }
}
