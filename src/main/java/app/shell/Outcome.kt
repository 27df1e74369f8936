/*
 * Holds a nullable ID token with a nullable error code and detail.
 */
package app.shell

data class Outcome(
    val idToken: String?,
    val errCode: String?,
    val errDetail: String?,
)
