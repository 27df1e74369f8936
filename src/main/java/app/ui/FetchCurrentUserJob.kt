package app.ui

import app.shell.ApiClient
import app.shell.ApiResponse
import com.taldetor.app.SplashActivity

/** Validates [token] via /api/auth/me; null when the request throws. */
suspend fun SplashActivity.fetchCurrentUserJob(token: String): ApiResponse? =
    runCatching { ApiClient.get("https://nova.example", "/api/auth/me", token) }.getOrNull()
