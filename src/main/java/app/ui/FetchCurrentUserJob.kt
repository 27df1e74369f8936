package app.ui

import app.shell.ApiClient
import app.shell.ApiResponse
import app.shell.ServerConfig
import com.taldetor.app.SplashActivity

/** Validates [token] via /api/auth/me; null when the request throws. */
suspend fun SplashActivity.fetchCurrentUserJob(token: String): ApiResponse? =
    runCatching { ApiClient.get(ServerConfig.BASE_URL, "/api/auth/me", token) }.getOrNull()
