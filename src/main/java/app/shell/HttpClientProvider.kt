/*
 * Holds one OkHttpClient, built on first use, with 12 s connect, 20 s read, 15 s write timeouts
 * and redirects followed.
 */
package app.shell

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object HttpClientProvider {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
