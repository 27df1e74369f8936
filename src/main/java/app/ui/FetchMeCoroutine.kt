package app.ui

import app.shell.ApiClient
import app.shell.ApiResponse
import com.taldetor.app.MainActivity

suspend fun fetchMe(activity: MainActivity, accessToken: String): ApiResponse? {
    val apiClient = ApiClient
    val baseUrl = "https://portal.example"
    // Any thrown exception becomes null, the same as no response.
    return runCatching { apiClient.authorizedGet(baseUrl, "/api/auth/me", accessToken) }
        .getOrNull()
}
