/*
 * Defines the four onboarding slides as resource ids. Each slide pairs a gradient background with
 * a matching overlay, an icon, tint colours, and title and subtitle strings, and each field maps
 * onto a view that OnboardingAdapter binds.
 */
package app.ui

import com.taldetor.app.R

/**
 * Because it is an object implementing () -> List, it can be passed wherever a list factory is
 * expected.
 */
object OnboardingPagesSupplier : () -> List<OnboardingPage> {
    /**
     * Each call builds a new list, and list order is slide order. The first slide tints with white
     * and the second with text_dark; the last two use their own colour for both icon and subtitle.
     */
    override fun invoke(): List<OnboardingPage> = listOf(
        OnboardingPage(
            backgroundRes = R.drawable.bg_gradient_indigo,
            overlayRes = R.drawable.bg_overlay_indigo,
            iconRes = R.drawable.ic_bolt,
            iconTint = R.color.white,
            subtitleTint = R.color.white,
            title = R.string.onboarding_welcome_title,
            subtitle = R.string.onboarding_welcome_subtitle,
        ),
        OnboardingPage(
            backgroundRes = R.drawable.bg_gradient_emerald,
            overlayRes = R.drawable.bg_overlay_emerald,
            iconRes = R.drawable.ic_wallet,
            iconTint = R.color.text_dark,
            subtitleTint = R.color.text_dark,
            title = R.string.onboarding_trade_title,
            subtitle = R.string.onboarding_trade_subtitle,
        ),
        OnboardingPage(
            backgroundRes = R.drawable.bg_gradient_purple,
            overlayRes = R.drawable.bg_overlay_purple,
            iconRes = R.drawable.ic_rocket,
            iconTint = R.color.onboarding_tint_purple,
            subtitleTint = R.color.onboarding_tint_purple,
            title = R.string.onboarding_artisan_title,
            subtitle = R.string.onboarding_artisan_subtitle,
        ),
        OnboardingPage(
            backgroundRes = R.drawable.bg_gradient_amber,
            overlayRes = R.drawable.bg_overlay_amber,
            iconRes = R.drawable.ic_shield,
            iconTint = R.color.onboarding_tint_amber,
            subtitleTint = R.color.onboarding_tint_amber,
            title = R.string.onboarding_secure_title,
            subtitle = R.string.onboarding_secure_subtitle,
        ),
    )
}
