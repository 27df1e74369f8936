/*
 * Builds a Config from a GET of the Google sign-in status endpoint.
 */
package app.shell

/** Fetches Google sign-in enablement + client id from /api/auth/google/enabled. */
suspend fun fetchGoogleAuthStatus(baseUrl: String): Config {
    val response = ApiClient.get(baseUrl, "/api/auth/google/enabled", null)
    val data = response.detail
    // Enabled needs a 2xx response with a parsed JSON body.
    val enabled = response.isSuccess && data != null && data.optBoolean("enabled", false)
    // Blank or absent client_id becomes null.
    val clientId = data?.optString("client_id")?.takeIf { it.isNotBlank() }
    return Config(enabled, clientId)
}
