package app.ui

/**
 * The success action handed to the AppUtils prompts from Settings: it runs action. kind only tells
 * the biometric prompt (0) and the device-credential prompt (1) apart.
 */
internal class BiometricCallback(private val action: () -> Any, private val kind: Int) : () -> Any? {

    override fun invoke(): Any? = action()
}
