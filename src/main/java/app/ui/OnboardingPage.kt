package app.ui

/** One onboarding slide; every field is a resource id. */
data class OnboardingPage(
    val backgroundRes: Int,
    val overlayRes: Int,
    val iconRes: Int,
    val iconTint: Int,
    val subtitleTint: Int,
    val title: Int,
    val subtitle: Int,
) {
    /** The slide's own colour, which its active dot takes. */
    val colorRes: Int get() = subtitleTint
}
