package app.ui

import app.shell.ApiClient
import app.shell.ApiResponse
import app.shell.ServerConfig
import com.taldetor.app.MainActivity

suspend fun fetchMe(activity: MainActivity, accessToken: String): ApiResponse? {
    val apiClient = ApiClient
    val baseUrl = ServerConfig.BASE_URL
    // Any thrown exception becomes null, the same as no response.
    return runCatching { apiClient.get(baseUrl, "/api/auth/me", accessToken) }
        .getOrNull()
}
