/*
 * Runs the account signup screen. onCreate inflates the layout, finds every required view (a
 * missing one throws), builds the binding from them, starts the entrance animations and wires the
 * back, referral, sign-up and Google controls. attemptSignup checks the fields one by one and
 * stops at the first failure with a message and a shake. When all checks pass, it hands the form
 * to signupSubmitJob, which registers and opens VerifyActivity or Main, or shows the error.
 * Every handler reads binding, so none may run before onCreate assigns it.
 */
package com.taldetor.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Patterns
import android.view.View
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.shell.SessionManager
import app.ui.EditorActionHandler
import app.ui.PasswordStrengthWatcher
import app.ui.SignupClickListener
import app.ui.SignupRunnable
import app.ui.loadGoogleRow
import app.ui.signupSubmitJob
import com.taldetor.app.core.AuroraView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import databinding.SignupBinding
import kotlinx.coroutines.launch

class SignupActivity : AppCompatActivity() {

    /**
     * Assigned once in onCreate and read by every click handler and helper below.
     */
    lateinit var binding: SignupBinding
    /** The Google client id that loadGoogleRow stores and the Google button reads. */
    var googleClientId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated with no parent and not attached, so its views can be looked up
        // before setContentView makes root the content.
        val root = layoutInflater.inflate(2131558433, null, false)

        // Looks up a view of the signup layout; a missing view fails with its resource name.
        fun <T : View> requiredView(id: Int): T =
            ViewBindings.findChildViewById<T>(root, id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        // The result of this lookup is discarded, but the lookup still throws if the view is
        // absent. Several calls below use this, so those views must exist even though the binding
        // does not hold them.
        requiredView<AuroraView>(2131361879)
        val backButton = requiredView<ImageView>(2131361902)
        val btnGoogle = requiredView<LinearLayout>(2131361912)
        val btnReferralToggle = requiredView<Button>(2131361917)
        val btnSignUp = requiredView<Button>(2131361923)
        val confirmInput = requiredView<TextInputEditText>(2131361954)
        val confirmLayout = requiredView<TextInputLayout>(2131361955)
        val emailInput = requiredView<TextInputEditText>(2131362012)
        val emailLayout = requiredView<TextInputLayout>(2131362013)
        val errorText = requiredView<TextView>(2131362020)
        val googleSpinner = requiredView<ProgressBar>(2131362050)
        val googleRow = requiredView<LinearLayout>(2131362051)
        val heroCore = requiredView<FrameLayout>(2131362058)
        requiredView<View>(2131362059)
        requiredView<View>(2131362060)
        val heroTagline = requiredView<TextView>(2131362061)
        requiredView<FrameLayout>(2131362062)
        requiredView<ImageView>(2131362100)
        val passwordInput = requiredView<TextInputEditText>(2131362215)
        val passwordLayout = requiredView<TextInputLayout>(2131362216)
        val meterSegment1 = requiredView<View>(2131362229)
        val meterSegment2 = requiredView<View>(2131362230)
        val meterSegment3 = requiredView<View>(2131362231)
        val meterSegment4 = requiredView<View>(2131362232)
        val meterLabel = requiredView<TextView>(2131362233)
        val referralInput = requiredView<TextInputEditText>(2131362238)
        val referralLayout = requiredView<TextInputLayout>(2131362239)
        val signupTitle = requiredView<TextView>(2131362286)
        val successCheck = requiredView<ImageView>(2131362329)
        val successBadge = requiredView<FrameLayout>(2131362330)
        val successRing = requiredView<View>(2131362331)
        val successText = requiredView<TextView>(2131362332)
        val termsNote = requiredView<TextView>(2131362355)
        val usernameInput = requiredView<TextInputEditText>(2131362410)
        val usernameLayout = requiredView<TextInputLayout>(2131362411)
        val wordmark = requiredView<TextView>(2131362434)
        // Arguments are positional and must follow SignupBinding's constructor order. The cast
        // throws if the layout's root is not a FrameLayout.
        binding = SignupBinding(
            root as FrameLayout, backButton, btnGoogle, btnReferralToggle, btnSignUp,
            confirmInput, confirmLayout, emailInput, emailLayout, errorText, googleSpinner,
            googleRow, heroCore, heroTagline, passwordInput, passwordLayout,
            meterSegment1, meterSegment2, meterSegment3, meterSegment4, meterLabel,
            referralInput, referralLayout, signupTitle, successCheck, successBadge,
            successRing, successText, termsNote, usernameInput, usernameLayout, wordmark,
        )
        setContentView(root)

        binding.backButton.setOnClickListener { finish() }
        // The hero pops in at once, and breathing is posted on the main looper to begin 720 ms
        // later.
        SessionManager.popIn(binding.heroCore, 0L, 0.55f)
        Handler(mainLooper).postDelayed(SignupRunnable(this, 0), 720L)
        // The Google row and referral field are not in this list, so they are not part of this
        // staggered fade-in.
        SessionManager.staggerIn(arrayOf<View>(
            binding.wordmark,
            binding.heroTagline,
            binding.signupTitle,
            binding.emailLayout,
            binding.usernameLayout,
            binding.passwordLayout,
            binding.confirmLayout,
            binding.btnReferralToggle,
            binding.btnSignUp,
            binding.termsNote,
        ))
        SessionManager.attachPressFeedback(binding.btnSignUp)
        SessionManager.attachPressFeedback(binding.btnReferralToggle)

        // System back and the on-screen back button both only finish this activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { finish() }
        })

        binding.passwordInput.addTextChangedListener(PasswordStrengthWatcher(this))

        // Submit from keyboard (Enter on confirm-password).
        binding.confirmInput.setOnEditorActionListener(EditorActionHandler(this, 1))
        binding.btnReferralToggle.setOnClickListener {
            // The toggle keeps no flag: any state other than VISIBLE counts as hidden. So a tap on
            // a GONE field shows it, and the next tap sets it GONE again.
            val showIt = binding.referralLayout.visibility != View.VISIBLE
            binding.referralLayout.visibility = if (showIt) View.VISIBLE else View.GONE
            binding.btnReferralToggle.text = if (showIt) "− Referral code" else "+ Referral code  (optional)"
            if (showIt) {
                // The keyboard is requested only when the field opens. Hiding the field leaves the
                // keyboard as it is.
                binding.referralInput.requestFocus()
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(binding.referralInput, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        binding.btnSignUp.setOnClickListener { attemptSignup() }
        // The Google button starts the Google sign-up instead of going through attemptSignup.
        binding.btnGoogle.setOnClickListener(SignupClickListener(this, 3))
        SessionManager.attachPressFeedback(binding.btnGoogle)
        // Runs in lifecycleScope, so loading is cancelled if the activity is destroyed first.
        lifecycleScope.launch { loadGoogleRow() }
    }

    fun attemptSignup() {
        // Email, username and referral are trimmed, but the passwords are not. Spaces in a
        // password therefore count toward its length and must match in both fields exactly.
        val email = binding.emailInput.text?.toString()?.trim() ?: ""
        val username = binding.usernameInput.text?.toString()?.trim() ?: ""
        val password = binding.passwordInput.text?.toString() ?: ""
        val confirm = binding.confirmInput.text?.toString() ?: ""
        val referral = binding.referralInput.text?.toString()?.trim() ?: ""

        if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.error_email_required))
            SessionManager.shake(binding.emailLayout)
            return
        }
        // The length is taken after trimming, so " ab " becomes "ab" (2 characters) and fails.
        if (username.length < 3) {
            showError(getString(R.string.error_username_short))
            SessionManager.shake(binding.usernameLayout)
            return
        }
        // Only the length is checked. For example, eight spaces pass here.
        if (password.length < 8) {
            showError(getString(R.string.error_password_short))
            SessionManager.shake(binding.passwordLayout)
            return
        }
        if (password != confirm) {
            showError(getString(R.string.error_password_mismatch))
            SessionManager.shake(binding.confirmLayout)
            return
        }

        // The old error is hidden, and the button is disabled until the request ends either way.
        binding.errorText.visibility = View.GONE
        setSignupLoading(true)
        // signupSubmitJob registers and routes every outcome: Verify, Main or an error message.
        lifecycleScope.launch { signupSubmitJob(email, username, password, referral) }
    }

    /** Opens VerifyActivity for the given mode and target. */
    fun openVerify(mode: String, target: String) {
        // VerifyActivity reads its mode and target from these two string extras.
        startActivity(
            Intent(this, VerifyActivity::class.java)
                .putExtra("mode", mode)
                .putExtra("target", target),
        )
        // Slides the new screen in from the right and the old one out to the left.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Shows the success badge, ring and check with a short haptic, then continues to Main.
     * Without animations it goes to Main at once.
     */
    fun playSuccessAnimation() {
        // With animations off, the loading state is reset and Main opens at once, with no badge
        // and no haptic.
        if (!SessionManager.animationsEnabled(this)) {
            setSignupLoading(false)
            goToMain()
            return
        }
        setSignupLoading(false)
        // Breathing on the hero is stopped before the success badge appears over it.
        SessionManager.stopBreathing(binding.heroCore)

        // Timing: the badge fades in over 160 ms. The check grows from 0.4 to full scale over 380
        // ms with an overshoot of 1.7. The text waits 120 ms, then fades in and rises 12 px over
        // 300 ms, ending at 420 ms. All of this finishes well before Main opens at 750 ms.
        binding.successBadge.visibility = View.VISIBLE
        binding.successBadge.alpha = 0f
        binding.successBadge.animate().alpha(1f).setDuration(160L).start()
        SessionManager.pulseRing(binding.successRing)

        binding.successCheck.scaleX = 0.4f
        binding.successCheck.scaleY = 0.4f
        binding.successCheck.animate().scaleX(1f).scaleY(1f).setDuration(380L)
            .setInterpolator(OvershootInterpolator(1.7f)).start()
        binding.successText.alpha = 0f
        binding.successText.translationY = 12f
        binding.successText.animate().alpha(1f).translationY(0f).setStartDelay(120L)
            .setDuration(300L).start()
        // A failure here is swallowed, so a vibration problem never stops the move to Main. If no
        // Vibrator service is returned, no vibration happens.
        runCatching {
            @Suppress("DEPRECATION")
            (getSystemService(VIBRATOR_SERVICE) as? Vibrator)?.let {
                // API 26 and above plays an 18 ms one-shot effect; older versions vibrate for 18
                // ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    it.vibrate(VibrationEffect.createOneShot(18L, VibrationEffect.DEFAULT_AMPLITUDE))
                else it.vibrate(18L)
            }
        }

        // The delay lets the success animation play before the screen changes.
        Handler(mainLooper).postDelayed(SignupRunnable(this, 1), 750L)
    }

    fun goToMain() {
        // CLEAR_TASK together with NEW_TASK empties the task, so pressing back in Main cannot
        // return to the auth screens. The "postAuth" extra tells MainActivity it was opened from
        // here.
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("postAuth", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    fun setSignupLoading(loading: Boolean) {
        // While loading, the button is disabled, dimmed to 0.6 and relabelled. Passing false
        // restores all three.
        binding.btnSignUp.isEnabled = !loading
        binding.btnSignUp.alpha = if (loading) 0.6f else 1f
        binding.btnSignUp.setText(if (loading) R.string.signing_up else R.string.signup)
    }

    fun setGoogleLoading(loading: Boolean) {
        // The Google row is dimmed to 0.65 and disabled, with its spinner shown only while
        // loading.
        binding.btnGoogle.isEnabled = !loading
        binding.btnGoogle.alpha = if (loading) 0.65f else 1f
        binding.googleSpinner.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun showError(message: String) {
        // The error stays visible until a later attempt passes every check and hides it.
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
    }
}
