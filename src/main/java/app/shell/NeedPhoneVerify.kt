/*
 * Authentication outcome variant that carries a raw phone string.
 */
package app.shell

internal data class NeedPhoneVerify(val phoneRaw: String) : AuthOutcome()
