/*
 * Function object that is true only for an existing regular file.
 */
package app.shell

import java.io.File

object IsFileFunction : (File) -> Boolean {
    override fun invoke(p1: File): Boolean = p1.isFile
}
