/*
 * Release data: version name and code, two note texts, size, forced flag, download URL.
 */
package app.shell

internal data class Release(
    val versionName: String,
    val versionCode: Int,
    val notesEn: String,
    val notesFa: String,
    val sizeBytes: Long,
    val forceUpdate: Boolean,
    val downloadUrl: String,
)
