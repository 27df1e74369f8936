package app.shell

import androidx.biometric.BiometricPrompt

/** AuthenticationCallback that forwards both outcomes to provided lambdas. */
class BiometricCallback(
    private val onSuccess: () -> Any?,
    private val onError: ((Int, String) -> Unit)?,
) : BiometricPrompt.AuthenticationCallback() {
    /** LockActivity's form; kind only tells its prompts apart. */
    constructor(onSuccess: () -> Any?, onError: ((Int, String) -> Unit)?, kind: Int) : this(onSuccess, onError)

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { onSuccess() }
    /**
     * Errors are dropped when onError is null. Failed attempts use the base class, which reports
     * nothing.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        onError?.invoke(errorCode, errString.toString())
    }
}
