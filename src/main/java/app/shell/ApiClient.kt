package app.shell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import org.json.JSONObject

/** The server's JSON API over [HttpClientProvider.client]. */
object ApiClient {
    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /** Runs the request on the calling thread; no HTTP response gives status -1, never a throw. */
    fun execute(req: Request.Builder): ApiResponse {
        val start = System.currentTimeMillis()
        return try {
            HttpClientProvider.client.newCall(req.build()).execute().use {
                ApiResponse(it.body?.string() ?: "", it.code, "${System.currentTimeMillis() - start} ms")
            }
        } catch (e: Exception) {
            ApiResponse("", -1, e.message ?: e.javaClass.simpleName)
        }
    }

    suspend fun postJson(baseUrl: String, path: String, body: JSONObject): ApiResponse =
        postJsonRequest(baseUrl, path, body, null)

    /** GETs [path] under [baseUrl], with an optional bearer token. */
    suspend fun get(baseUrl: String, path: String, bearer: String?): ApiResponse = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}$path")
            .header("Accept", "application/json")
        bearer?.let { req.header("Authorization", "Bearer $it") }
        execute(req)
    }

    /** A GET for diagnostics; its [ApiResponse.describe] tells the status and time or the failure. */
    suspend fun probe(baseUrl: String, path: String, bearerToken: String?): ApiResponse =
        get(baseUrl, path, bearerToken)
}
