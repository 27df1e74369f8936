/*
 * Two-argument callback that ignores its arguments for every kind; PRIMARY and SECONDARY are
 * shared instances.
 */
package app.shell

class NoOpCallback(private val kind: Int) :
    (Int, String) -> Unit {
    override fun invoke(p1: Int, p2: String) {
        when (kind) {
            0 -> Unit
            else -> Unit
        }
    }

    companion object {
        val PRIMARY = NoOpCallback(0)
        val SECONDARY = NoOpCallback(1)
    }
}
