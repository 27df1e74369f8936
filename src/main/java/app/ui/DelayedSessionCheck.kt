package app.ui

import com.taldetor.app.MainActivity
import kotlinx.coroutines.withTimeoutOrNull

suspend fun delayedSessionCheck(apply: (Boolean) -> Unit, activity: MainActivity, accessToken: String) {
    // A reply slower than 3000 ms gives null and so counts as a valid session.
    val result = withTimeoutOrNull(3000L) {
        fetchMe(activity, accessToken)
    }
    // Only an explicit 401 marks the session as invalid; timeouts and errors count as valid.
    val sessionValid = !(result != null && result.statusCode == 401)
    apply(sessionValid)
}
