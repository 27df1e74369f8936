/*
 * Keeps the app's login session and related settings in one cached preferences store, and also
 * carries small view-animation helpers and the suspend auth calls. getPrefs opens the store once
 * and reuses it. It tries the encrypted store first and falls back to a plain file. The token,
 * user JSON, flags and saved login credentials all live there. The auth calls post to server
 * endpoints through ApiClient and map each response to an AuthOutcome value. renewIfNeeded runs
 * cheap local checks first: keep-signed-in, saved credentials, a daily throttle and the JWT
 * expiry. Only then does renewToken log in again with the saved credentials and save the new
 * session. The animation helpers do nothing, or jump straight to the end state, when the system
 * animator scale is 0.
 */
package app.shell

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

internal object SessionManager {

    /**
     * Cached store, read without a lock on getPrefs' fast path. Volatile makes the write inside
     * the synchronized block visible to other threads.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    /** Encrypted preferences from the security library; null when they can't be opened. */
    private fun openEncryptedPrefs(context: Context): SharedPreferences? {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // Keys are encrypted with AES256_SIV, which is deterministic, so the same key name
            // always maps to the same stored entry and lookups by name work. Values are encrypted
            // with AES256_GCM.
            EncryptedSharedPreferences.create(
                context,
                "taldetor_session",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Throwable) {
            // Any Throwable, including keystore failures, becomes null so getPrefs can retry or
            // fall back instead of crashing.
            null
        }
    }

    fun getPrefs(context: Context): SharedPreferences {
        val cached = prefs
        if (cached != null) return cached
        // Second check under the lock, so two threads racing on the first call don't both open the
        // store.
        return synchronized(this) {
            prefs ?: run {
                // The application context is used so the cached instance never holds on to an
                // Activity.
                val appContext = context.applicationContext
                val instance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The encrypted store is tried twice before the plain file is used. Whichever
                    // opens first stays in use for the rest of the process.
                    openEncryptedPrefs(appContext)
                        ?: openEncryptedPrefs(appContext)
                        ?: appContext.getSharedPreferences("taldetor_session_plain", Context.MODE_PRIVATE)
                } else {
                    // Below API 23 the plain file is always used, so saveCredentials stores
                    // nothing there.
                    appContext.getSharedPreferences("taldetor_session_plain", Context.MODE_PRIVATE)
                }
                prefs = instance
                instance
            }
        }
    }

    /** False when the system animator duration scale is set to 0. */
    fun animationsEnabled(ctx: Context): Boolean =
        Settings.Global.getFloat(ctx.contentResolver, "animator_duration_scale", 1.0f) != 0.0f

    fun shake(view: View) {
        if (!animationsEnabled(view.context)) return
        // Seven keyframes with shrinking amplitude. 420 ms over six segments gives 70 ms per
        // swing.
        val animator = ObjectAnimator.ofFloat(
            view, "translationX",
            0.0f, -16.0f, 13.0f, -9.0f, 6.0f, -3.0f, 0.0f
        )
        animator.duration = 420L
        animator.start()
    }

    fun startBreathing(view: View) {
        // The tag marks a running loop, so a second call doesn't stack another loop. Setting it
        // overwrites any other tag the view had.
        if (animationsEnabled(view.context) && view.tag != "fz_breath_loop") {
            view.tag = "fz_breath_loop"
            if (view.tag == "fz_breath_loop") {
                // Grows to 1.035 over 2400 ms, then hands the loop on to BreathAnimator through
                // the end action.
                view.animate().scaleX(1.035f).scaleY(1.035f).setDuration(2400L)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .withEndAction(BreathAnimator(view, true, 0.035f, 2400L)).start()
            }
        }
    }

    fun stopBreathing(view: View) {
        // Clearing the marker lets startBreathing run again later.
        if (view.tag == "fz_breath_loop") {
            view.tag = null
        }
        // cancel skips the pending end action and leaves the view at whatever scale it reached,
        // hence the explicit reset to 1.
        view.animate().cancel()
        view.scaleX = 1.0f
        view.scaleY = 1.0f
    }

    /** Fades and slides the views in one after another, [stepMs] apart. */
    fun staggerIn(views: Array<View>, stepMs: Long = 70L) {
        // An empty array returns at once. The first view's context decides the animation setting
        // for every view.
        val first = views.firstOrNull() ?: return
        val enabled = animationsEnabled(first.context)
        views.forEachIndexed { index, view ->
            if (!enabled) {
                // With animations off, views are forced to their final state so none stays hidden
                // from an earlier run.
                view.alpha = 1.0f
                view.translationY = 0.0f
            } else {
                view.alpha = 0.0f
                view.translationY = 26.0f
                // Each view waits index * stepMs + 40 ms. With the default step, the third view
                // (index 2) starts at 2 * 70 + 40 = 180 ms.
                view.animate().alpha(1.0f).translationY(0.0f).setStartDelay(index * stepMs + 40L)
                    .setDuration(430L)
                    .setInterpolator(DecelerateInterpolator(1.55f)).start()
            }
        }
    }

    fun popIn(v: View, delayMs: Long, fromScale: Float) {
        // With animations off, the view's alpha and scale are left as they are.
        if (!animationsEnabled(v.context)) return
        v.alpha = 0.0f
        v.scaleX = fromScale
        v.scaleY = fromScale
        // The overshoot of 1.45 carries the scale past 1.0 before it settles back.
        v.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setStartDelay(delayMs).setDuration(460L)
            .setInterpolator(OvershootInterpolator(1.45f)).start()
    }

    fun attachPressFeedback(v: View) {
        // Replaces any touch listener already set on the view.
        v.setOnTouchListener(PressFeedbackListener())
    }

    /** Expands the view while fading it out. */
    fun pulseRing(view: View) {
        // With animations off, the view is left untouched.
        if (animationsEnabled(view.context)) {
            view.alpha = 0.9f
            view.scaleX = 0.35f
            view.scaleY = 0.35f
            view.animate().alpha(0.0f).scaleX(1.65f).scaleY(1.65f).setStartDelay(80L).setDuration(620L)
                .setInterpolator(DecelerateInterpolator()).start()
        }
    }

    fun getToken(ctx: Context): String? = getPrefs(ctx).getString("token", null)

    fun getUser(ctx: Context): JSONObject? {
        // Stored JSON that fails to parse yields null rather than throwing.
        val raw = getPrefs(ctx).getString("user", null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * Defaults to true when the user never changed it.
     */
    fun isAlertsPushEnabled(ctx: Context): Boolean = getPrefs(ctx).getBoolean("alerts_push", true)

    fun isBiometricLockEnabled(ctx: Context): Boolean =
        getPrefs(ctx).getBoolean("biometric_lock", false) && isLoggedIn(ctx)

    fun setBiometricLock(ctx: Context, enabled: Boolean) {
        getPrefs(ctx).edit().putBoolean("biometric_lock", enabled).apply()
    }

    fun markBioAsked(ctx: Context) {
        getPrefs(ctx).edit().putBoolean("bio_asked", true).apply()
    }

    fun isKeepSignedIn(ctx: Context): Boolean = getPrefs(ctx).getBoolean("keep_signed_in", true)

    fun setKeepSignedIn(ctx: Context, keep: Boolean) {
        getPrefs(ctx).edit().putBoolean("keep_signed_in", keep).apply()
        // Turning keep-signed-in off also deletes the saved credentials, so renewToken can no
        // longer log in on its own.
        if (!keep) {
            getPrefs(ctx).edit().remove("saved_credentials").apply()
        }
    }

    /** Kept only in the encrypted preferences: the plain fallback file never holds the password. */
    fun saveCredentials(ctx: Context, email: String, password: String) {
        if (getPrefs(ctx) !is EncryptedSharedPreferences) return
        // Short keys "e" and "p" must match what getSavedCredentials reads.
        val json = JSONObject().put("e", email).put("p", password)
        getPrefs(ctx).edit().putString("saved_credentials", json.toString()).apply()
    }

    /** Saved (email, password), or null when missing, blank or unreadable. */
    fun getSavedCredentials(ctx: Context): Pair<String, String>? {
        val raw = getPrefs(ctx).getString("saved_credentials", null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            val email = json.optString("e")
            val password = json.optString("p")
            // optString gives "" for a missing key, so the blank check also rejects entries with a
            // field missing.
            if (!email.isBlank() && !password.isBlank()) Pair(email, password) else null
        }.getOrNull()
    }

    fun saveSession(ctx: Context, token: String, user: JSONObject) {
        // One editor, so token, user and flags are applied together. Dropping seen_alerts starts
        // the new session with fresh alert state.
        getPrefs(ctx).edit()
            .putString("token", token)
            .putString("user", user.toString())
            .putBoolean("onboarding_done", true)
            .remove("seen_alerts")
            .apply()
    }

    fun clearSession(ctx: Context) {
        // Logout-level clear. It keeps biometric_lock, lock_bg, saved_credentials and
        // keep_signed_in, so renewal can still log in again later.
        getPrefs(ctx).edit()
            .remove("token")
            .remove("user")
            .remove("seen_alerts")
            .remove("bg_ts")
            .apply()
    }

    fun clearAll(ctx: Context) {
        // Unlike clearSession, also removes the lock settings and saved credentials.
        // keep_signed_in, alerts_push, onboarding_done and last_renew_ts survive both.
        getPrefs(ctx).edit()
            .remove("token")
            .remove("user")
            .remove("seen_alerts")
            .remove("bg_ts")
            .remove("biometric_lock")
            .remove("lock_bg")
            .remove("saved_credentials")
            .apply()
    }

    /**
     * A blank stored token counts as logged out.
     */
    fun isLoggedIn(ctx: Context): Boolean = !getToken(ctx).isNullOrBlank()

    /** True when the server's /api/auth/me accepts the stored token. */
    suspend fun verifySession(ctx: Context): Boolean {
        val token = getToken(ctx) ?: return false
        // Any non-success result, network errors included, counts as an invalid session.
        return ApiClient.get(ServerConfig.BASE_URL, "/api/auth/me", token).isSuccess
    }

    fun setNotificationsEnabled(ctx: Context, enabled: Boolean) {
        getPrefs(ctx).edit().putBoolean("alerts_push", enabled).apply()
    }

    /** Renews the token at most once a day, once it expires within two days. */
    suspend fun renewIfNeeded(context: Context): Boolean {
        if (!isKeepSignedIn(context) ||
            getSavedCredentials(context) == null) return false

        val now = System.currentTimeMillis()
        val lastRenew = getPrefs(context).getLong("last_renew_ts", 0L)
        // 86,400,000 ms is 24 hours. last_renew_ts is written only on success, so a failed renewal
        // is retried on the next call.
        if (now - lastRenew < 86_400_000L) return false

        val token = getToken(context) ?: return false
        // A token without "exp" parses to 0, which makes the remaining time negative, so renewal
        // goes ahead.
        val expiry = parseTokenExpiry(token) ?: return false
        // exp is in seconds and is converted to milliseconds before subtracting.
        val remaining = expiry * 1000L - now
        // 172,800,000 ms is 48 hours. With 36 hours left, remaining is 129,600,000, so it renews.
        // Already-expired tokens also renew.
        if (remaining > 172_800_000L) return false

        // Exceptions from the network call are turned into false.
        return runCatching { renewToken(context) }.getOrDefault(false)
    }

    /** Reads the "exp" claim from the JWT payload. */
    fun parseTokenExpiry(token: String): Long? = runCatching {
        val parts = token.split(".")
        // The non-local return leaves parseTokenExpiry directly with null for a string without a
        // dot.
        if (parts.size < 2) return null
        val payload = parts[1]
        // Restores stripped base64url padding. A 10-character payload (10 % 4 = 2) gets "==" and
        // becomes 12 characters.
        val padded = when (payload.length % 4) {
            2 -> "$payload=="
            3 -> "$payload="
            else -> payload
        }
        // Bad base64 or bad JSON throws, and runCatching turns that into null.
        val decoded = String(Base64.decode(padded, Base64.URL_SAFE), Charsets.UTF_8)
        JSONObject(decoded).optLong("exp")
    }.getOrNull()

    suspend fun renewToken(context: Context): Boolean {
        if (!isKeepSignedIn(context)) return false
        val creds = getSavedCredentials(context) ?: return false
        // Logs in again with the saved email and password.
        val outcome = login(ServerConfig.BASE_URL, creds.first, creds.second)
        return when (outcome) {
            is Ok -> {
                // saveSession replaces the token and user and drops seen_alerts. The renewal time
                // is recorded only after that.
                saveSession(context, outcome.token, outcome.user)
                getPrefs(context).edit()
                    .putLong("last_renew_ts", System.currentTimeMillis())
                    .apply()
                true
            }
            is AuthOutcome.Failure -> {
                if (outcome.statusCode == 401) {
                    // A 401 means the saved credentials were rejected, so they are dropped to stop
                    // repeated failing logins. Other failures keep them.
                    getPrefs(context).edit().remove("saved_credentials").apply()
                }
                false
            }
            else -> false
        }
    }

    suspend fun login(baseUrl: String, email: String, password: String): AuthOutcome {
        val body = JSONObject().put("email", email).put("password", password)
        val r = ApiClient.postJson(baseUrl, "/api/auth/login", body)
        return when {
            r.isSuccess -> {
                // A success without a body becomes a Failure carrying only the status code.
                val d = r.detail ?: return AuthOutcome.Failure(null, null, r.statusCode)
                Ok(
                    token = d.optString("token"),
                    user  = d.optJSONObject("user") ?: JSONObject(),
                    welcomeBonusDays = null
                )
            }
            // Both 403 cases are told apart only by the server's error code.
            r.statusCode == 403 && r.errorCode == "EMAIL_NOT_VERIFIED" ->
                AuthOutcome.VerificationRequired
            r.statusCode == 403 && r.errorCode == "PHONE_NOT_VERIFIED" -> {
                // The phone comes from a nested "detail" object inside the response detail. It
                // becomes "" when that object or field is missing.
                val phone = r.detail?.opt("detail").let {
                    if (it is JSONObject) it.optString("phone_raw") else null
                } ?: ""
                NeedPhoneVerify(phone)
            }
            else -> AuthOutcome.Failure(r.message, null, r.statusCode)
        }
    }

    /**
     * Sign in / up with a Google ID token obtained on-device
     * (Credential Manager).
     */
    suspend fun loginWithGoogle(baseUrl: String, idToken: String, lang: String,
                                referralCode: String?): AuthOutcome {
        val body = JSONObject().put("id_token", idToken).put("lang", lang)
        // The referral code is sent only when it is non-blank.
        if (!referralCode.isNullOrBlank()) body.put("referral_code", referralCode)
        val r = ApiClient.postJson(baseUrl, "/api/auth/google/mobile", body)
        return when {
            r.isSuccess -> {
                val d = r.detail
                // A success response still needs a "token" key. Without it, the server's message
                // and codes are passed on as a Failure.
                if (d != null && d.has("token")) {
                    Ok(
                        token = d.optString("token"),
                        user  = d.optJSONObject("user") ?: JSONObject(),
                        welcomeBonusDays = null
                    )
                } else AuthOutcome.Failure(r.message, r.errorCode, r.statusCode)
            }
            else -> AuthOutcome.Failure(r.message, r.errorCode, r.statusCode)
        }
    }

    /**
     * Obtain a Google ID token on-device via Credential Manager.
     */
    suspend fun getGoogleCredential(activity: Activity, serverClientId: String): Outcome {
        return try {
            // On success the Outcome carries only the id token. Otherwise it carries a reason
            // ("failed", "canceled", "noaccount" or "unavailable") and sometimes a description.
            val manager = CredentialManager.create(activity)
            val option = GetSignInWithGoogleOption.Builder(serverClientId).build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val cred = manager.getCredential(activity, request).credential
            val googleCred = when {
                cred is GoogleIdTokenCredential -> cred
                // A generic credential of the Google ID token type is converted with createFrom. A
                // parse failure logs and falls through to the not-a-token branch.
                cred is CustomCredential &&
                    cred.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL" ->
                    try {
                        GoogleIdTokenCredential.createFrom(cred.data)
                    } catch (e: Exception) {
                        Log.w("App-Google", "id token payload unparsable: " + e.message)
                        null
                    }
                else -> null
            }
            // A blank id token is handled the same as a credential of the wrong type.
            if (googleCred != null && !googleCred.idToken.isBlank()) {
                Outcome(googleCred.idToken, null, null)
            } else {
                val desc = if (cred is CustomCredential) "type=" + cred.type else cred.javaClass.simpleName
                Log.w("App-Google", "credential is not a Google id token: " + desc)
                Outcome(null, "failed", desc)
            }
        } catch (e: GetCredentialCancellationException) {
            Outcome(null, "canceled", null)
        } catch (e: NoCredentialException) {
            Log.w("App-Google", "no credential: ${e.message}")
            Outcome(null, "noaccount", null)
        } catch (e: GetCredentialException) {
            Log.w("App-Google", "getCredential failed: ${describeError(e)} — ${e.message}", e)
            Outcome(null, "failed", describeError(e))
        } catch (e: Exception) {
            // Any other exception is reported as "unavailable".
            Log.w("App-Google", "unexpected: ${e.javaClass.name}", e)
            Outcome(null, "unavailable", describeError(e))
        }
    }

    /**
     * Walks up to six levels of the cause chain for a typed error and returns its
     * code; otherwise only the exception's simple name.
     */
    private fun describeError(err: Exception): String {
        var e: Throwable? = err
        var depth = 0
        var code: Int? = null
        // An ApiException two levels down the cause chain yields "code " followed by its status
        // code. Without one within six levels, only the outer exception's simple name is returned.
        while (e != null && depth < 6) {
            if (e is ApiException) {
                code = e.statusCode
                break
            }
            e = e.cause
            depth++
        }
        return if (code != null) "code $code" else err.javaClass.simpleName
    }

    suspend fun verifyEmail(baseUrl: String, email: String, code: String): AuthOutcome {
        val body = JSONObject().put("email", email).put("code", code)
        val r = ApiClient.postJson(baseUrl, "/api/auth/verify-email", body)
        val d = r.detail
        return when {
            // Three success cases: a token gives Ok, the already_verified flag gives
            // VerifyRedirect, and anything else becomes a Failure with status 400.
            r.isSuccess && d != null && d.has("token") ->
                Ok(
                    token = d.optString("token"),
                    user  = d.optJSONObject("user") ?: JSONObject(),
                    welcomeBonusDays = null
                )
            r.isSuccess && d != null && d.optBoolean("already_verified", false) ->
                AuthOutcome.VerifyRedirect
            r.isSuccess -> AuthOutcome.Failure("already_verified", null, 400)
            else -> AuthOutcome.Failure(r.message, null, r.statusCode)
        }
    }

    suspend fun verifyOtp(baseUrl: String, phone: String, code: String): AuthOutcome {
        val body = JSONObject().put("phone", phone).put("code", code)
        val r = ApiClient.postJson(baseUrl, "/api/auth/verify-otp", body)
        val d = r.detail
        return when {
            // Same mapping as verifyEmail, for the phone OTP endpoint.
            r.isSuccess && d != null && d.has("token") ->
                Ok(
                    token = d.optString("token"),
                    user  = d.optJSONObject("user") ?: JSONObject(),
                    welcomeBonusDays = null
                )
            r.isSuccess && d != null && d.optBoolean("already_verified", false) ->
                AuthOutcome.VerifyRedirect
            r.isSuccess -> AuthOutcome.Failure("already_verified", null, 400)
            else -> AuthOutcome.Failure(r.message, null, r.statusCode)
        }
    }

    suspend fun resendVerification(baseUrl: String, email: String): String? {
        val r = ApiClient.postJson(
            baseUrl, "/api/auth/resend-verification",
            JSONObject().put("email", email)
        )
        // null means the resend succeeded. Otherwise the server's message is returned.
        return if (r.isSuccess) null else r.message
    }

    suspend fun resendOtp(baseUrl: String, phone: String): String? {
        val r = ApiClient.postJson(
            baseUrl, "/api/auth/resend-otp",
            JSONObject().put("phone", phone)
        )
        // null means success. Otherwise the server's message is returned, as in
        // resendVerification.
        return if (r.isSuccess) null else r.message
    }

    suspend fun register(
        baseUrl: String,
        email: String,
        username: String,
        password: String,
        referralCode: String?,
        lang: String
    ): AuthOutcome {
        val body = JSONObject()
            .put("email", email)
            .put("username", username)
            .put("password", password)
            .put("lang", lang)
        if (!referralCode.isNullOrBlank()) body.put("referral_code", referralCode)
        val r = ApiClient.postJson(baseUrl, "/api/auth/register", body)
        val d = r.detail
        return when {
            r.isSuccess && d != null && d.has("token") ->
                Ok(
                    token = d.optString("token"),
                    user  = d.optJSONObject("user") ?: JSONObject(),
                    welcomeBonusDays = if (d.has("welcome_bonus_days"))
                        d.optInt("welcome_bonus_days") else null
                )
            // otp_required is checked before verification_required, so it wins when both are set.
            r.isSuccess && d != null && d.optBoolean("otp_required", false) ->
                NeedPhoneVerify(d.optString("phone_raw"))
            r.isSuccess && d != null && d.optBoolean("verification_required", false) ->
                AuthOutcome.VerificationRequired
            else -> AuthOutcome.Failure(r.message, null, r.statusCode)
        }
    }

    suspend fun checkForUpdate(baseUrl: String): Release? {
        val r = ApiClient.get(baseUrl, "/api/app/latest", null)
        if (!r.isSuccess) return null
        val d = r.detail ?: return null
        // Returns null on any failure, when no update is available, or when the version code is
        // not positive.
        if (!d.optBoolean("available", false)) return null
        val versionCode = d.optInt("version_code", 0)
        if (versionCode <= 0) return null
        // Missing fields get defaults. The name falls back to the code as text, and the download
        // URL to a relative path.
        return Release(
            versionName = d.optString("version_name", versionCode.toString()),
            versionCode  = versionCode,
            notesEn      = d.optString("notes_en", ""),
            notesFa      = d.optString("notes_fa", ""),
            sizeBytes    = d.optLong("file_size", 0L),
            forceUpdate  = d.optBoolean("force_update", false),
            downloadUrl  = d.optString("download_url", "/download/app-android.apk")
        )
    }
}
