/*
 * Callback that ignores both arguments; its two shared instances differ only in an action code
 * that is never read.
 */
package app.ui

internal class NoOpCallback(private val action: Int) : (Int, String) -> Unit {

    override fun invoke(p1: Int, p2: String) {
    }

    companion object {
        val noopFirst = NoOpCallback(0)
        val noopSecond = NoOpCallback(1)
    }
}
