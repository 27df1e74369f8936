/*
 * Stand-in for Google sign-in (Play services and the Credential Manager's Google id-token
 * provider), which these machines lack. Two Robolectric shadows of the library classes the app
 * calls: Play services report available, and a credential request answers with a Google id-token
 * credential for [GoogleStandIn.answer], an id token that the server stand-in issued
 * (StubServer.googleIdToken) and accepts at /api/auth/google/mobile; or "cancelled", or "no
 * account". Not shipped: a test or the start command joins it with
 *   @Config(shadows = [GoogleStandIn.Availability::class, GoogleStandIn.Credentials::class],
 *           instrumentedPackages = ["com.google.android.gms.common", "androidx.credentials"])
 */
package stubs.google

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.server.StubServer

object GoogleStandIn {
    const val CANCELLED = "cancelled"
    const val NO_ACCOUNT = "no account"

    /** The Google account the device signs in with, or [CANCELLED] / [NO_ACCOUNT]. */
    var answer = "google.user@gmail.example"

    @Implements(GoogleApiAvailability::class)
    class Availability {
        @Implementation
        fun isGooglePlayServicesAvailable(ctx: Context, minVersion: Int): Int = ConnectionResult.SUCCESS
    }

    @Implements(className = "androidx.credentials.CredentialManagerImpl")
    class Credentials {
        @Implementation
        fun getCredentialAsync(
            context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
            callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
        ) = executor.execute {
            when (val a = answer) {
                CANCELLED -> callback.onError(GetCredentialCancellationException())
                NO_ACCOUNT -> callback.onError(NoCredentialException())
                else -> callback.onResult(GetCredentialResponse(
                    GoogleIdTokenCredential.Builder().setId(a).setIdToken(StubServer.googleIdToken(a)).build()))
            }
        }
    }
}
