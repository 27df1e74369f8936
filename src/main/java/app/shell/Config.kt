package app.shell

/**
 * enabled is false unless the request succeeded and reported it.
 */
data class Config(
    val enabled: Boolean,
    /** Google OAuth client id; null when missing or blank. */
    val clientId: String?,
)
