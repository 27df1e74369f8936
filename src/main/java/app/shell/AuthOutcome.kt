package app.shell

/** What a sign-in, sign-up or verify request ended in; [Ok] and [NeedPhoneVerify] are the others. */
internal sealed class AuthOutcome {
    data class Failure(val message: String?, val errorCode: String?, val statusCode: Int) : AuthOutcome()
    object VerificationRequired : AuthOutcome()
    object VerifyRedirect : AuthOutcome()
}
