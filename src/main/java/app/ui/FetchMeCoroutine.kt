/*
 * Requests /api/auth/me with the given token and returns the response, or null if the call throws.
 */
package app.ui

import app.shell.ApiClient
import app.shell.ApiResponse
import app.shell.ServerConfig
import com.taldetor.app.MainActivity

suspend fun fetchMe(activity: MainActivity, accessToken: String): ApiResponse? {
    return runCatching { ApiClient.get(ServerConfig.BASE_URL, "/api/auth/me", accessToken) }
        .getOrNull()
}
