package app.ui

import android.view.View
import app.shell.ServerConfig
import app.shell.SessionManager
import app.shell.fetchGoogleAuthStatus
import com.google.android.gms.common.GoogleApiAvailability
import com.taldetor.app.SignupActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the Google sign-in status off the main thread and, iff
 * Google sign-in is enabled, a client id is set and Play Services is
 * available, reveals the Google row.
 */
suspend fun SignupActivity.loadGoogleRow() {
    val status = withContext(Dispatchers.IO) {
        fetchGoogleAuthStatus(ServerConfig.BASE_URL)
    }
    if (!status.enabled) return
    // A missing client id hides the row just as a disabled status does.
    val cid = status.clientId ?: return
    // Any exception from the availability check counts as unavailable.
    val gmsOk = try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
            this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) ==
            com.google.android.gms.common.ConnectionResult.SUCCESS
    } catch (_: Exception) {
        false
    }
    if (!gmsOk) return
    // The id is stored before the row is shown, so the row is never visible without it.
    googleClientId = cid
    binding.googleRow.visibility = View.VISIBLE
    SessionManager.staggerIn(arrayOf<View>(binding.googleRow))
}
