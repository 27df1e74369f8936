package databinding

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** The views of activity_settings, in the order SettingsActivity passes them. */
class SettingsBinding(
    val root: ScrollView,
    val appRows: LinearLayout,
    val initialText: TextView,
    val avatarImage: ImageView,
    val copyReferralButton: ImageView,
    val manageButton: Button,
    val shareReferralButton: ImageView,
    val upgradeButton: Button,
    /** The header_text view: the profile date line. */
    val profileDate: TextView,
    val notificationRows: LinearLayout,
    val referralCode: TextView,
    val securityRows: LinearLayout,
    val supportRows: LinearLayout,
    val tierBadge: TextView,
    val tierExpiry: TextView,
    val upgradeRow: LinearLayout,
    val emailText: TextView,
    val nameText: TextView,
    val versionText: TextView,
)
