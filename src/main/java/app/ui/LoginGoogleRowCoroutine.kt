/*
 * Fetches the server's Google sign-in status off the main thread, then shows the Google row only
 * when the server enables it, sends a client ID, and Google Play services report SUCCESS on the
 * device. If any of these checks fails, the function returns early, so the row stays hidden and
 * googleClientId keeps its old value.
 */
package app.ui

import android.view.View
import app.shell.ServerConfig
import app.shell.SessionManager
import app.shell.fetchGoogleAuthStatus
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.taldetor.app.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Queries Google auth availability and reveals the Google sign-in row if possible. */
internal suspend fun loginGoogleRowCoroutine(activity: LoginActivity) {
    val googleStatus = withContext(Dispatchers.IO) {
        fetchGoogleAuthStatus(ServerConfig.BASE_URL)
    }
    if (!googleStatus.enabled) return
    val clientId = googleStatus.clientId ?: return
    // If the Play services check throws, it counts as unavailable and the row stays hidden.
    val granted = try {
        // SUCCESS means Google Play services are available on this device
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
            activity, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS
    } catch (_: Exception) {
        false
    }
    if (!granted) return
    activity.googleClientId = clientId
    activity.binding.googleRow.visibility = View.VISIBLE
    SessionManager.staggerIn(arrayOf<View>(activity.binding.googleRow))
}
