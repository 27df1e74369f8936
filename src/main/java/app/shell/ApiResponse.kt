package app.shell

import org.json.JSONObject

/** HTTP status plus the response text, whose JSON is parsed lazily, once. */
class ApiResponse(
    private val rawBody: String,
    val statusCode: Int,
    /** The request's time ("123 ms"), or why no response came; read by [describe]. */
    private val note: String = "",
) {
    val isSuccess: Boolean get() = statusCode in 200..299
    /**
     * Empty or non-JSON text gives null instead of throwing, and parsing happens at most once.
     */
    private val body: Lazy<JSONObject?> = lazy { runCatching { JSONObject(rawBody) }.getOrNull() }

    /** Parsed JSON body, or null when the text is not a JSON object. */
    val detail: JSONObject?
        get() {
            return body.value
        }

    /** `detail.message`, else `detail.error`, else a string `detail`, else the raw text. */
    val message: String
        get() {
            // Reads the top-level "detail" key of the parsed body.
            val detailAny = detail?.opt("detail")
            return when (detailAny) {
                is JSONObject -> detailAny.optString("message", detailAny.optString("error", rawBody))
                is String -> detailAny
                else -> rawBody
            }
        }

    /** Error code from a JSON `detail`, or null when the detail was
     *  a plain string or missing. */
    val errorCode: String?
        get() {
            val detailAny = detail?.opt("detail")
            // A JSON detail without "error" gives "", not null.
            return (detailAny as? JSONObject)?.optString("error")
        }

    /** One line for diagnostics: "HTTP 200 (123 ms)" or "no response: <reason>". */
    fun describe(): String = if (statusCode < 0) "no response: $note" else "HTTP $statusCode ($note)"
}
