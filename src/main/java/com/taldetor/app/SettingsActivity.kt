/*
 * Builds a settings screen from the profile that SessionManager returns: a header with name,
 * email, tier badge, expiry and referral code, then rows added in code to four LinearLayout groups
 * (security, notifications, app, support). addSettingRow inflates a row and appends it to its
 * group. addRowSummary, addChevron and addSwitchRow then append views into that row's
 * settings_row_content container, so they must run after the row exists, and their call order sets
 * left-to-right order. Taps go to listener objects built with the activity and a numeric index.
 * Permission and activity results update SessionManager state and call recreate(), so onCreate
 * rebuilds every row from the new state.
 */
package com.taldetor.app

import databinding.SettingsBinding
import app.shell.AppUtils
import app.shell.ServerConfig
import app.shell.SessionManager
import app.ui.ActionClickListener
import app.ui.DismissListener2
import app.ui.InputLambda
import app.ui.PreferenceToggleLambda
import app.ui.ProfileDateLoader
import app.ui.SettingsActionLambda
import app.ui.SettingsClickListener
import app.ui.SettingsDialogClickListener
import app.ui.TextActionClickListener
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.launch
import java.net.URI
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned once in onCreate before any use; being lateinit, reading it earlier throws.
     */
    lateinit var binding: SettingsBinding
    /**
     * onActivityResult acts on request 7100 only while this is true, and clears it before checking
     * the result, so a second result is ignored.
     */
    var awaitingLockConfirmation = false
    /**
     * Compared in onRequestPermissionsResult; results with any other code go only to super.
     */
    val permissionRequestCode = 4200

    companion object {
        const val DEFAULT_VALUE = 0

        /**
         * Inflates with attachToRoot false and then adds the view itself, so the row lands at the
         * end of the group. It returns the row so callers can attach a summary, chevron, switch or
         * click listener. A null or blank subtitle uses GONE, so the hidden line takes no space.
         */
        fun addSettingRow(activity: SettingsActivity, group: ViewGroup, iconRes: Int, bgRes: Int, tintRes: Int, title: String, subtitle: String? = null): View {
            val view = LayoutInflater.from(activity).inflate(R.layout.settings_row, group, false)
            val icon = view.findViewById<ImageView>(R.id.settings_row_icon)
            icon.setImageResource(iconRes)
            icon.setBackgroundResource(bgRes)
            icon.setColorFilter(ContextCompat.getColor(activity, tintRes))
            view.findViewById<TextView>(R.id.settings_row_title).text = title
            val textSubtitle = view.findViewById<TextView>(R.id.settings_row_subtitle)
            textSubtitle.text = subtitle
            textSubtitle.visibility = if (subtitle != null && !subtitle.isBlank()) View.VISIBLE else View.GONE
            group.addView(view)
            return view
        }

        /**
         * Adds a single-line value label at 13sp that ends in an ellipsis when too long. It uses
         * wrap_content in both directions (-2). The end margin is 2dp in pixels; at density 3.0
         * that gives 6 px.
         */
        fun addRowSummary(activity: SettingsActivity, view: View, value: String?) {
            val textValue = TextView(activity)
            textValue.text = value
            textValue.textSize = 13.0f
            textValue.setTextColor(ContextCompat.getColor(activity, R.color.m3_on_surface_variant))
            textValue.maxLines = 1
            textValue.ellipsize = TextUtils.TruncateAt.END
            textValue.isSingleLine = true
            val params = LinearLayout.LayoutParams(-2, -2)
            params.marginEnd = (activity.resources.displayMetrics.density * 2.0f).toInt()
            view.findViewById<LinearLayout>(R.id.settings_row_content).addView(textValue, params)
        }

        /**
         * Picks the largest unit that reaches 1. For example, 512 gives "512 B", 1536 gives kb 1.5
         * and "2 KB", and 5242880 gives "5.0 MB". The default locale decides the decimal
         * separator.
         */
        fun formatSize(bytes: Long): String {
            val kb = bytes / 1024.0
            val mb = kb / 1024.0
            return when {
                mb >= 1.0 -> String.format(Locale.getDefault(), "%.1f MB", mb)
                kb >= 1.0 -> String.format(Locale.getDefault(), "%.0f KB", kb)
                else -> "$bytes B"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_settings, null, false)
        // Fails fast with the resource name if the inflated layout lacks an id the binding needs,
        // rather than passing null into the binding.
        fun requireView(id: Int): View = ViewBindings.findChildViewById<View>(root, id)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        // Arguments are positional, so their order must match SettingsBinding's constructor
        // parameters, and each cast must match the view type in the layout.
        binding = SettingsBinding(
            root as ScrollView,
            requireView(R.id.app_rows) as LinearLayout,
            requireView(R.id.initial_text) as TextView,
            requireView(R.id.avatar_image) as ImageView,
            requireView(R.id.copy_referral_button) as ImageView,
            requireView(R.id.manage_button) as Button,
            requireView(R.id.share_referral_button) as ImageView,
            requireView(R.id.upgrade_button) as Button,
            requireView(R.id.header_text) as TextView,
            requireView(R.id.notification_rows) as LinearLayout,
            requireView(R.id.referral_code) as TextView,
            requireView(R.id.security_rows) as LinearLayout,
            requireView(R.id.support_rows) as LinearLayout,
            requireView(R.id.tier_badge) as TextView,
            requireView(R.id.tier_expiry) as TextView,
            requireView(R.id.upgrade_row) as LinearLayout,
            requireView(R.id.email_text) as TextView,
            requireView(R.id.name_text) as TextView,
            requireView(R.id.version_text) as TextView
        )
        setContentView(root)

        binding.avatarImage.setOnClickListener(SettingsClickListener(this, 0))

        // user may be null; org.json optString returns an empty string for a missing key, so each
        // field below has an empty-string case.
        val user = SessionManager.getUser(this)
        val displayName = user?.optString("username") ?: ""
        
        val firstChar = displayName.firstOrNull()
        // An empty name has no first character, so the badge falls back to the literal "F".
        binding.initialText.text = firstChar?.uppercaseChar()?.toString() ?: "F"
        
        binding.nameText.text = displayName.ifBlank { getString(R.string.profile) }
        binding.emailText.text = user?.optString("email") ?: ""
        val tier = user?.optString("tier") ?: "free"
        
        // Each Triple holds the badge label, its background and its text colour; "vip" and
        // "enterprise" share the enterprise look, and any other value gets the free look.
        val style = when (tier) {
            "premium" -> Triple(R.string.premium, R.drawable.ic_shield_check, R.color.m3_primary)
            "vip", "enterprise" -> Triple(R.string.enterprise, R.drawable.ic_verified_user, R.color.m3_secondary)
            else -> Triple(R.string.free, R.drawable.ic_infinity, R.color.m3_on_surface_variant)
        }
        
        binding.tierBadge.setText(style.first)
        binding.tierBadge.setBackgroundResource(style.second)
        binding.tierBadge.setTextColor(ContextCompat.getColor(this, style.third))
        
        // A JSON null comes back from opt as JSONObject.NULL, not Kotlin null, so both are
        // checked, along with the literal text "null" and values too short to hold a date.
        val expires = user?.opt("tier_expires")
        val expiryText = if (expires == null || expires == JSONObject.NULL) null else expires.toString()
        val validExpiry = expiryText != null && !expiryText.isBlank() && expiryText != "null" && expiryText.length >= 8
        
        // The first ten characters are split on '-' into year, month and day, then shown as a
        // localized medium date. If a part is not a number, a part is missing or the date is
        // invalid, runCatching shows the raw first ten characters instead.
        val formattedDate = if (validExpiry) {
            runCatching {
                val parts = expiryText!!.trim().take(10).split("-")
                LocalDate.of(parts[0].toInt(), parts[1].toInt(), parts[2].toInt()).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
            }.getOrElse {
                expiryText!!.take(10)
            }
        } else {
            null
        }
        
        // With no usable expiry date, non-free tiers show the no-expiry text and the free tier
        // shows the limited text.
        binding.tierExpiry.text = if (formattedDate != null) {
            getString(R.string.valid_until_s, formattedDate)
        } else {
            if (tier != "free") getString(R.string.not_expiring) else getString(R.string.limited)
        }

        // A blank code becomes null, so the header shows a dash, and both buttons below receive
        // null.
        val referralCode = user?.optString("referral_code")?.takeIf { !it.isBlank() }
        binding.referralCode.text = referralCode ?: "—"
        
        binding.copyReferralButton.setOnClickListener(TextActionClickListener(referralCode, this, 0))
        binding.shareReferralButton.setOnClickListener(TextActionClickListener(referralCode, this, 1))

        // The upgrade row is shown only for the free tier, but its button listener is set in every
        // case.
        binding.upgradeRow.visibility = if (tier == "free") View.VISIBLE else View.GONE
        binding.upgradeButton.setOnClickListener(SettingsClickListener(this, 9))

        // The profile load runs only with a stored token; lifecycleScope cancels it if the
        // activity is destroyed first, which includes recreate().
        val token = SessionManager.getToken(this)
        if (token != null) {
            lifecycleScope.launch { ProfileDateLoader(this@SettingsActivity, token).load() }
        }

        // Only a BIOMETRIC_SUCCESS result at the weak biometric level counts as available.
        val biometricAvailable = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        val keyguard = ContextCompat.getSystemService(this, KeyguardManager::class.java)
        // isDeviceSecure is true when a PIN, pattern or password is set, which serves as the
        // second way to unlock.
        val deviceSecure = keyguard != null && keyguard.isDeviceSecure
        
        // Colours and subtitle follow a three-way choice: biometrics ready, otherwise a device
        // lock set, otherwise neither. The switch shows on only when the lock is enabled and at
        // least one unlock method exists.
        addSwitchRow(
            addSettingRow(
                this,
                binding.securityRows,
                R.drawable.ic_fingerprint,
                if (biometricAvailable) R.drawable.bg_rounded_m3_error else if (deviceSecure) R.drawable.bg_rounded_m3_primary else R.drawable.bg_rounded_m3_tertiary,
                if (biometricAvailable) R.color.m3_error else if (deviceSecure) R.color.m3_primary else R.color.m3_tertiary,
                getString(R.string.biometric_unlock),
                getString(if (biometricAvailable) R.string.biometric_ready else if (deviceSecure) R.string.enable_fast_unlock else R.string.set_device_security)
            ),
            SessionManager.isBiometricLockEnabled(this) && (biometricAvailable || deviceSecure),
            SettingsActionLambda(this, 0),
            { InputLambda.ignoreBoolean(it) }
        )

        // The first value of the saved pair is shown as the stored username.
        val savedUsername = SessionManager.getSavedCredentials(this)?.first
        // On only when keep-signed-in is set and credentials are stored. The row has no action, so
        // a toggle goes only to PreferenceToggleLambda with index 0.
        addSwitchRow(
            addSettingRow(this, binding.securityRows, R.drawable.ic_lock, R.drawable.bg_rounded_m3_error, R.color.m3_error, getString(R.string.auto_login), 
                if (SessionManager.isKeepSignedIn(this) && savedUsername != null) {
                    getString(R.string.secure_saved_format, savedUsername)
                } else {
                    getString(R.string.manual_login)
                }
            ),
            SessionManager.isKeepSignedIn(this) && SessionManager.getSavedCredentials(this) != null,
            null,
            PreferenceToggleLambda(this, 0)
        )

        // The "lock_bg" and "hide_content" keys are read straight from the shared preferences,
        // with defaults true and false.
        addSwitchRow(
            addSettingRow(this, binding.securityRows, R.drawable.ic_visibility, R.drawable.bg_rounded_m3_primary, R.color.m3_primary, getString(R.string.lock_on_background), getString(R.string.auto_relock)),
            SessionManager.getPrefs(this).getBoolean("lock_bg", true),
            null,
            PreferenceToggleLambda(this, 1)
        )

        addSwitchRow(
            addSettingRow(this, binding.securityRows, R.drawable.ic_visibility_off, R.drawable.bg_rounded_m3_warning, R.color.m3_warning, getString(R.string.hidden_content), getString(R.string.hidden_content_subtitle)),
            SessionManager.getPrefs(this).getBoolean("hide_content", false),
            null,
            PreferenceToggleLambda(this, 2)
        )

        // True only when alerts are on, the device runs API 33 or later and POST_NOTIFICATIONS is
        // not granted. Below 33 it is never true, because the runtime check applies only from 33.
        val notificationPermissionMissing = SessionManager.isAlertsPushEnabled(this) && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        addSwitchRow(
            addSettingRow(this, binding.notificationRows, R.drawable.ic_notifications, R.drawable.bg_rounded_m3_secondary, R.color.m3_secondary, getString(R.string.enable_notifications), getString(if (notificationPermissionMissing) R.string.perm_delivery_pause else R.string.alerts_delivery_status)),
            SessionManager.isAlertsPushEnabled(this),
            SettingsActionLambda(this, 1),
            { InputLambda.ignoreBooleanAlt(it) }
        )

        val intervalRow = addSettingRow(this, binding.notificationRows, R.drawable.ic_timer, R.drawable.bg_rounded_m3_secondary, R.color.m3_secondary, getString(R.string.alerts_interval_min), null)
        // Defaults to 15 when unset.
        val intervalMin = SessionManager.getPrefs(this).getInt("alerts_interval_min", 15)
        // Only 30 and 60 have their own labels; 15 and any other stored value show the 15-minute
        // label.
        addRowSummary(this, intervalRow, when (intervalMin) {
            30 -> getString(R.string.alerts_interval_30m)
            60 -> getString(R.string.alerts_interval_1h)
            else -> getString(R.string.alerts_interval_15m)
        })
        addChevron(intervalRow)
        intervalRow.setOnClickListener(SettingsClickListener(this, 10))

        val languageRow = addSettingRow(this, binding.appRows, R.drawable.ic_language, R.drawable.bg_rounded_m3_primary, R.color.m3_primary, getString(R.string.language), getString(R.string.choose_app_language))
        // An empty tag list means the app follows the system locale, so the default locale is
        // used. Only the start of the string is tested, so a list such as "en,fa" counts as
        // English.
        val currentLanguage = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        val safeLanguage = if (!currentLanguage.isBlank()) currentLanguage else Locale.getDefault().toLanguageTag()
        addRowSummary(this, languageRow, if (safeLanguage.startsWith("fa", false)) "فارسی" else "English")
        addChevron(languageRow)
        languageRow.setOnClickListener(SettingsClickListener(this, 11))

        val cacheRow = addSettingRow(
            this,
            binding.appRows,
            R.drawable.ic_calendar_month,
            R.drawable.bg_rounded_m3_tertiary,
            R.color.m3_tertiary,
            getString(R.string.cache_management),
            getString(R.string.cache_managed_size_s, formatSize(AppUtils.getCacheSize(this)))
        )
        addChevron(cacheRow)
        cacheRow.setOnClickListener(SettingsClickListener(this, 12))

        val aboutRow = addSettingRow(this, binding.appRows, R.drawable.ic_info_outline, R.drawable.bg_rounded_m3_warning, R.color.m3_warning, getString(R.string.about_app), getString(R.string.about_app_summary))
        addChevron(aboutRow)
        aboutRow.setOnClickListener(SettingsClickListener(this, 1))

        // Inside apply, this is the row view, so the listener needs this@SettingsActivity for the
        // activity.
        addChevron(addSettingRow(this, binding.supportRows, R.drawable.ic_help_outline, R.drawable.bg_rounded_m3_error, R.color.m3_error, getString(R.string.help_center)).apply { setOnClickListener(SettingsClickListener(this@SettingsActivity, 2)) })
        addChevron(addSettingRow(this, binding.supportRows, R.drawable.ic_key, R.drawable.bg_rounded_m3_success, R.color.m3_success, getString(R.string.contact_us)).apply { setOnClickListener(SettingsClickListener(this@SettingsActivity, 3)) })
        addChevron(addSettingRow(this, binding.supportRows, R.drawable.ic_home, R.drawable.bg_rounded_m3_primary, R.color.m3_primary, getString(R.string.faq)).apply { setOnClickListener(SettingsClickListener(this@SettingsActivity, 4)) })
        addChevron(addSettingRow(this, binding.supportRows, R.drawable.ic_lock, R.drawable.bg_rounded_m3_warning, R.color.m3_warning, getString(R.string.terms_of_use)).apply { setOnClickListener(SettingsClickListener(this@SettingsActivity, 5)) })
        addChevron(addSettingRow(this, binding.supportRows, R.drawable.ic_star, R.drawable.bg_rounded_m3_primary, R.color.m3_primary, getString(R.string.privacy_policy)).apply { setOnClickListener(SettingsClickListener(this@SettingsActivity, 6)) })
        addChevron(addSettingRow(this, binding.supportRows, R.drawable.ic_accessibility, R.drawable.bg_rounded_m3_tertiary, R.color.m3_tertiary, getString(R.string.rate_app)).apply { setOnClickListener(SettingsClickListener(this@SettingsActivity, 7)) })

        // URI.host is null when BASE_URL has no scheme, and parsing can throw. In both cases the
        // text is shown with its http or https prefix and trailing slashes removed.
        val domain = try { URI(ServerConfig.BASE_URL).host } catch (_: Throwable) { null }
            ?: ServerConfig.BASE_URL.removePrefix("https://").removePrefix("http://").trimEnd('/')
        binding.versionText.text = getString(R.string.version_s_domain_format, "2.5.0", domain)
        binding.manageButton.setOnClickListener(SettingsClickListener(this, 8))
    }

    /**
     * Plays a fade-out exit after finishing, with no enter animation (0).
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.fade_out)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is cancelled, takes the denied branch like a
        // refusal.
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.enableAlerts(this)
                AppUtils.refreshAlerts(this)
                Toast.makeText(this, R.string.perm_granted_msg, Toast.LENGTH_SHORT).show()
                // Recreating recomputes the notification switch and its subtitle from the
                // permission state just granted.
                recreate()
            } else {
                val builder = MaterialAlertDialogBuilder(this)
                builder.setTitle(R.string.perm_denied)
                builder.setMessage(R.string.perm_denied_msg)
                builder.setPositiveButton(R.string.open_settings, SettingsDialogClickListener(this, 3))
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.setOnDismissListener(DismissListener2(0, this))
                builder.show()
            }
        }
    }

    /**
     * A language tag starting with "fa" gives BASE_URL + "/fa-" + url, and any other gives
     * BASE_URL + "/" + url. With url "terms", that is ".../fa-terms" or ".../terms".
     */
    fun openWebPage(url: String) {
        val currentLanguage = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        val safeLanguage = if (!currentLanguage.isBlank()) currentLanguage else Locale.getDefault().toLanguageTag()
        val targetUrl = (if (safeLanguage.startsWith("fa", false)) ServerConfig.BASE_URL + "/fa-" else ServerConfig.BASE_URL + "/") + url
        // FLAG_ACTIVITY_SINGLE_TOP makes an existing MainActivity on top receive the new URL
        // instead of a second copy starting.
        startActivity(Intent(this, MainActivity::class.java).putExtra("openUrl", targetUrl).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /**
     * A null url gives an empty text extra. runCatching discards any failure to start the chooser,
     * so nothing is shown to the user.
     */
    fun shareText(url: String?) {
        val shareIntent = Intent("android.intent.action.SEND").apply {
            type = "text/plain"
            putExtra("android.intent.extra.TEXT", url)
        }
        runCatching {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_link_chooser)))
        }
    }

    /**
     * Opens the system notification page for this package; if no activity handles the action,
     * runCatching drops the error.
     */
    fun openNotificationSettings() {
        runCatching {
            startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", packageName))
        }
    }

    /**
     * Appended as the row content's last child, so calling it after addRowSummary puts the arrow
     * after the value.
     */
    fun addChevron(row: View) {
        row.findViewById<LinearLayout>(R.id.settings_row_content).addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_chevron_right)
            setColorFilter(ContextCompat.getColor(this@SettingsActivity, R.color.m3_outline_variant))
        }, LinearLayout.LayoutParams(-2, -2))
    }

    /**
     * The switch is neither clickable nor focusable, so taps land on the row. The row gets an
     * ActionClickListener that holds the switch and the optional action.
     */
    fun addSwitchRow(parent: View, isChecked: Boolean, actionListener: (() -> Any)?, checkedChangeListener: ((Boolean) -> Unit)?): MaterialSwitch {
        val toggle = MaterialSwitch(this).apply {
            // The negated state_checked matches the unchecked state, so the first colour applies
            // when on and the second when off.
            this.trackTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)), intArrayOf(ContextCompat.getColor(this@SettingsActivity, R.color.m3_primary), ContextCompat.getColor(this@SettingsActivity, R.color.m3_surface_high)))
            this.thumbTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)), intArrayOf(ContextCompat.getColor(this@SettingsActivity, R.color.m3_on_primary), ContextCompat.getColor(this@SettingsActivity, R.color.m3_outline)))
            this.trackDecorationTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)), intArrayOf(ContextCompat.getColor(this@SettingsActivity, R.color.m3_primary_variant), ContextCompat.getColor(this@SettingsActivity, R.color.m3_secondary_container)))
            // isChecked is set before the listener is attached, so the starting state does not
            // fire checkedChangeListener; later changes to isChecked do.
            this.isChecked = isChecked
            isClickable = false
            isFocusable = false
            setOnCheckedChangeListener { _, checked -> checkedChangeListener?.invoke(checked) }
        }
        parent.findViewById<LinearLayout>(R.id.settings_row_content).addView(toggle)
        parent.setOnClickListener(ActionClickListener(this, actionListener, toggle, 1))
        return toggle
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the awaited request 7100 is handled, and any other result is passed only to super.
        if (requestCode == 7100 && awaitingLockConfirmation) {
            awaitingLockConfirmation = false
            // A cancelled or failed confirmation leaves the lock setting unchanged, and the flag
            // is already cleared.
            if (resultCode == RESULT_OK) {
                SessionManager.setBiometricLock(this, true)
                SessionManager.markBioAsked(this)
                Toast.makeText(this, R.string.app_lock_enabled, Toast.LENGTH_SHORT).show()
                // Recreating rebuilds the biometric row so its switch shows the newly enabled
                // lock.
                recreate()
            }
        }
    }
}
