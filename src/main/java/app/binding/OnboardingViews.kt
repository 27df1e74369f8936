package app.binding

import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2

/** The views of activity_onboarding, in the order OnboardingActivity looks them up. */
class OnboardingViews(
    val root: FrameLayout,
    val btnLanguage: Button,
    val btnNext: Button,
    val btnSecondary: Button,
    val btnPrimary: Button,
    val dots: LinearLayout,
    val pager: ViewPager2,
)
