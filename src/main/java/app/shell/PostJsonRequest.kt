/*
 * Sends a JSON POST on the IO dispatcher and returns ApiClient's response.
 */
package app.shell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POSTs [json] to [path] under [baseUrl], with an optional bearer token. */
suspend fun postJsonRequest(
    baseUrl: String,
    path: String,
    json: JSONObject,
    bearer: String?,
): ApiResponse = withContext(Dispatchers.IO) {
    // Trailing slashes on baseUrl are trimmed so a path starting with '/' isn't doubled.
    val req = Request.Builder()
        .url("${baseUrl.trimEnd('/')}$path")
        .header("Accept", "application/json")
        .post(json.toString().toRequestBody(ApiClient.JSON_MEDIA_TYPE))
    // Adds the header only for a token; null sends no Authorization.
    bearer?.let { req.header("Authorization", "Bearer $it") }
    ApiClient.execute(req)
}
