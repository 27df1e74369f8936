package app.ui

import android.widget.Button
import android.widget.TextView
import app.shell.ApiClient
import app.shell.ServerConfig
import app.shell.SessionManager
import com.taldetor.app.LoginActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Live test for the login screen.
 *
 * It pings the server and reports each endpoint separately, so you can
 * tell the difference between:
 *   - "server unreachable / DNS / blocked"
 *   - "server reachable; saved session expired -> sign in again"
 *   - "all good"
 */
internal suspend fun liveTestCoroutine(
    activity: LoginActivity,
    output: Ref.ObjectRef<String>,
    resultView: TextView,
    liveTestButton: Button,
) {
    val token = SessionManager.getToken(activity)
    val baseUrl = ServerConfig.BASE_URL

    // 1) Plain public endpoint, no token — tells us about raw reachability.
    val robots = withContext(Dispatchers.IO) {
        // No token is sent, so this result reflects only whether the server can be reached.
        ApiClient.probe(baseUrl, "/robots.txt", bearerToken = null)
    }
    // 2) Auth-required endpoint — tells us whether the SAVED SESSION works.
    val me = withContext(Dispatchers.IO) {
        // A null token is passed as is, so with no saved session this probe is expected to fail.
        ApiClient.probe(baseUrl, "/api/auth/me", token)
    }

    // 401 is checked first. A negative status code means no HTTP response came back at all. Any
    // other status adds no hint.
    val sessionHint = when {
        me.statusCode == 401 -> "\n  -> saved session expired; sign in again"
        me.statusCode < 0 -> "\n  -> server unreachable: check network/DNS/URL"
        else -> ""
    }

    val report = buildString {
        append(activity.buildDiagnostics())
        append("\n--- live tests ")
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        append(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()))
        append(" ---\n")
        append("GET /robots.txt  : ").append(robots.describe()).append('\n')
        append("GET /api/auth/me : ").append(me.describe())
        append(sessionHint)
    }
    // Also written to the shared ref, so the caller keeps the latest report.
    output.element = report
    resultView.text = report
    // Re-enabled only here, after both probes have returned.
    liveTestButton.isEnabled = true
}
