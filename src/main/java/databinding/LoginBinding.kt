package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.taldetor.app.R

/** The views of activity_login that LoginActivity and its helpers read; a missing one throws. */
class LoginBinding private constructor(val root: FrameLayout) {
    val heroCore: FrameLayout = root.findViewById(R.id.hero_core)
    val wordmark: TextView = root.findViewById(R.id.wordmark)
    val heroTagline: TextView = root.findViewById(R.id.hero_tagline)
    val titleText: TextView = root.findViewById(R.id.title_text)
    val subtitleText: TextView = root.findViewById(R.id.subtitle_text)
    val formCard: LinearLayout = root.findViewById(R.id.form_card)
    val emailLayout: TextInputLayout = root.findViewById(R.id.email_layout)
    val emailInput: TextInputEditText = root.findViewById(R.id.email_input)
    val passwordLayout: TextInputLayout = root.findViewById(R.id.password_layout)
    val passwordInput: TextInputEditText = root.findViewById(R.id.password_input)
    val rememberCheckbox: CheckBox = root.findViewById(R.id.remember_checkbox)
    val errorText: TextView = root.findViewById(R.id.error_text)
    val btnSignIn: Button = root.findViewById(R.id.btn_sign_in)
    val signInSpinner: ProgressBar = root.findViewById(R.id.sign_in_spinner)
    val btnForgot: Button = root.findViewById(R.id.btn_forgot)
    val createRow: LinearLayout = root.findViewById(R.id.create_row)
    val btnCreate: Button = root.findViewById(R.id.btn_create)
    val googleRow: LinearLayout = root.findViewById(R.id.google_row)
    val googleRowText: TextView = root.findViewById(R.id.google_row_text)
    val googleSpinner: ProgressBar = root.findViewById(R.id.google_spinner)
    val btnGoogle: Button = root.findViewById(R.id.btn_google)
    val versionText: TextView = root.findViewById(R.id.version_text)
    val successBadge: FrameLayout = root.findViewById(R.id.success_badge)
    val successRing: View = root.findViewById(R.id.success_ring)
    val successIcon: ImageView = root.findViewById(R.id.success_icon)
    val successMessage: TextView = root.findViewById(R.id.success_message)

    companion object {
        fun inflate(inflater: LayoutInflater): LoginBinding =
            LoginBinding(inflater.inflate(R.layout.activity_login, null, false) as FrameLayout)
    }
}
