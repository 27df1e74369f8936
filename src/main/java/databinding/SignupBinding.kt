package databinding

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** The views of activity_signup, in the order SignupActivity passes them. */
class SignupBinding(
    val root: FrameLayout,
    val backButton: ImageView,
    val btnGoogle: LinearLayout,
    val btnReferralToggle: Button,
    val btnSignUp: Button,
    val confirmInput: TextInputEditText,
    val confirmLayout: TextInputLayout,
    val emailInput: TextInputEditText,
    val emailLayout: TextInputLayout,
    val errorText: TextView,
    val googleSpinner: ProgressBar,
    val googleRow: LinearLayout,
    val heroCore: FrameLayout,
    val heroTagline: TextView,
    val passwordInput: TextInputEditText,
    val passwordLayout: TextInputLayout,
    val rule1: View,
    val rule2: View,
    val rule3: View,
    val rule4: View,
    val strengthLabel: TextView,
    val referralInput: TextInputEditText,
    val referralLayout: TextInputLayout,
    val signupTitle: TextView,
    val successCheck: ImageView,
    val successBadge: FrameLayout,
    val successRing: View,
    val successText: TextView,
    val termsNote: TextView,
    val usernameInput: TextInputEditText,
    val usernameLayout: TextInputLayout,
    val wordmark: TextView,
)
