package app.ui

import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Function wrapper that calls [action].
 * @flag 0 = call action, return Unit
 * @flag 1 = call action, return Unit
 * @flag other = return the action's result, or an empty list on SSLPeerUnverifiedException
 */
class DelegatingLambda(
    private val action: () -> Any?,
    private val mode: Int
) : () -> Any? {

    /**
     * Modes 0 and 1 behave the same and discard the action's result. Any other mode returns the
     * result.
     */
    override fun invoke(): Any? = when (mode) {
        0, 1 -> {
            action.invoke()
            Unit
        }
        else -> {
            try {
                action.invoke()
            } catch (e: SSLPeerUnverifiedException) {
                // Only SSLPeerUnverifiedException is caught. Any other exception from action
                // propagates.
                emptyList<Any?>()
            }
        }
    }
}
