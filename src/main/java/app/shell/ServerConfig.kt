package app.shell

/**
 * The app's one server: every server address the code names goes to this base URL. It is read
 * from the system property `taldetor.server` (a run points it at this machine, for example
 * `http://127.0.0.1:8080`) and defaults to the web app's own address.
 */
object ServerConfig {
    val BASE_URL: String get() = System.getProperty("taldetor.server") ?: "https://webapp.example"
}
