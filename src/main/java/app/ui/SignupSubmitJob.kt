package app.ui

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.shell.AppUtils
import app.shell.AuthOutcome
import app.shell.NeedPhoneVerify
import app.shell.Ok
import app.shell.ServerConfig
import app.shell.SessionManager
import com.taldetor.app.MainActivity
import com.taldetor.app.R
import com.taldetor.app.SignupActivity
import java.util.Locale

/**
 * Registers the account and routes the outcome: session and welcome
 * notification on success, the verify screen, or an error message.
 */
suspend fun SignupActivity.signupSubmitJob(
    email: String, username: String, password: String, referralCode: String
) {
    // The app's chosen locales win; the device default is used only when none are set.
    val tag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        .ifBlank { Locale.getDefault().toLanguageTag() }
    // The API only receives "fa" or "en", so any other language, such as "de-DE", is sent as "en".
    val langForApi = if (tag.startsWith("fa")) "fa" else "en"
    // A blank referral code is sent as null rather than an empty string.
    val outcome = SessionManager.register(
        ServerConfig.BASE_URL, email, username, password, referralCode.ifBlank { null }, langForApi
    )
    // Credentials are remembered for every outcome except a failure.
    val stored = outcome !is AuthOutcome.Failure
    // The email and password are stored only when keep-signed-in is on.
    if (stored && SessionManager.isKeepSignedIn(this)) SessionManager.saveCredentials(this, email, password)
    when (outcome) {
        is Ok -> {
            SessionManager.saveSession(this, outcome.token, outcome.user)
            // Welcome-bonus notification, only when a bonus came back and posting is allowed.
            val wantPromo = outcome.welcomeBonusDays != null
            // Below API 33 posting needs no runtime permission, so the check applies only from 33
            // up.
            if (wantPromo && (Build.VERSION.SDK_INT < 33 ||
                    ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
                val promo = NotificationCompat.Builder(this, "account")
                promo.setSmallIcon(R.drawable.ic_stat_account)
                promo.setColor(0xFF3B82F6.toInt())
                promo.setContentTitle(getString(R.string.welcome_bonus_title))
                promo.setContentText(getString(R.string.welcome_bonus_push))
                val style = NotificationCompat.BigTextStyle()
                style.bigText(getString(R.string.welcome_bonus_push))
                promo.setStyle(style)
                promo.setAutoCancel(true)
                val open = Intent(this, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse("nova://open/app")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                // Request code 20 matches the notification id; FLAG_UPDATE_CURRENT replaces an
                // earlier intent with the same code.
                val pi = PendingIntent.getActivity(
                    this, 20, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                promo.setContentIntent(pi)
                val note = promo.build()
                // A failure to post is swallowed so the alerts and success animation below still
                // run.
                runCatching {
                    NotificationManagerCompat.from(this).notify(20, note)
                }
            }
            AppUtils.rescheduleAlerts(this)
            playSuccessAnimation()
        }
        // Verification is needed before the account is finished.
        is AuthOutcome.VerificationRequired -> {
            setSignupLoading(false)
            openVerify("email", email)
        }
        is NeedPhoneVerify -> {
            setSignupLoading(false)
            // Phone verification uses the phone returned in the outcome.
            openVerify("phone", outcome.phoneRaw)
        }
        // Already registered but not verified → open Verify.
        is AuthOutcome.VerifyRedirect -> {
            setSignupLoading(false)
            openVerify("email", email)
        }
        is AuthOutcome.Failure -> {
            setSignupLoading(false)
            val raw = outcome.message ?: ""
            val msg = when {
                // Status -1 is reported as a network error before any message text is checked.
                outcome.statusCode == -1 -> getString(R.string.err_network)
                outcome.statusCode == 429 -> getString(R.string.err_rate_limited)
                // Matching is case-insensitive on the server's text; any other wording falls
                // through to the raw message.
                raw.contains("Email already", true) -> getString(R.string.err_email_used)
                raw.contains("Username taken", true) -> getString(R.string.err_username_taken)
                raw.contains("Password must be", true) -> getString(R.string.err_weak_password)
                // A blank message falls back to the generic error instead of showing nothing.
                raw.isBlank() -> getString(R.string.login_error_generic)
                else -> raw
            }
            showError(msg)
        }
    }
}
