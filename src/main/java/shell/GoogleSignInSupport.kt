package shell

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/** Which Google sign-in routes this device offers, for the Login screen's Google row. */
object GoogleSignInSupport {
    /** Play services are available, so Credential Manager can sign in natively. */
    fun isNativeAvailable(ctx: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS

    /** Some app handles an https link, so sign-in can go through the browser. */
    fun isBrowserAvailable(ctx: Context): Boolean =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://")).resolveActivity(ctx.packageManager) != null
}
