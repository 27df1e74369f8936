package app.pager

import androidx.viewpager2.widget.ViewPager2
import app.binding.OnboardingViews
import com.taldetor.app.OnboardingActivity

/** Keeps the current page, the dots and the Next button in step with the pager. */
class PageChangeListener(
    private val activity: OnboardingActivity,
    private val binding: OnboardingViews,
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.currentPage = position
        activity.updateDots(position, animate = true)
        activity.updateNextButton(binding, position)
    }
}
