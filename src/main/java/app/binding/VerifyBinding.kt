package app.binding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The views of activity_verify, in the order VerifyActivity looks them up. The success views keep
 * the signup ids: successIcon is success_check, successCheck the success_badge frame that holds
 * the success state.
 */
class VerifyBinding(
    val root: FrameLayout,
    val btnBack: ImageView,
    val btnResend: Button,
    val btnVerify: Button,
    val btnWrongTarget: Button,
    val errorText: TextView,
    val otp1: EditText,
    val otp2: EditText,
    val otp3: EditText,
    val otp4: EditText,
    val otp5: EditText,
    val otp6: EditText,
    val otpRow: LinearLayout,
    val successIcon: ImageView,
    val successCheck: FrameLayout,
    val successRing: View,
    val successText: TextView,
    val verifyBody: TextView,
    val verifyIcon: ImageView,
    val verifyIconStage: FrameLayout,
    val verifySpamHint: TextView,
    val verifyTitle: TextView,
)
