package receivers

import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import com.taldetor.app.MainActivity

/** When the network comes back, a page that failed to load is loaded again. */
class ConnectivityListener(
    private val kind: Int,
    private val activity: MainActivity,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        activity.runOnUiThread {
            if (activity.binding.errorLayout.visibility == View.VISIBLE) {
                activity.retryLoad()
            }
        }
    }
}
