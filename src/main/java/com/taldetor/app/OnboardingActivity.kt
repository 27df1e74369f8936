/*
 * Builds the onboarding screen: a ViewPager2 of slides with a row of dot indicators, a next
 * button, two login buttons and a language switch. Views are found by hand and packed into
 * OnboardingViews, which the page-change listener and the next-button listener receive together
 * with this activity. The dot views live in the dots list that buildDots creates, so buildDots
 * must run before any call to updateDots. Both rely on slides, which is loaded lazily from
 * OnboardingPagesSupplier, and updateDots and updateNextButton take a page index and are first
 * called here for page 0.
 */
package com.taldetor.app

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import app.binding.OnboardingViews
import app.pager.PageChangeListener
import app.shell.SessionManager
import app.transform.ParallaxPageTransformer
import app.ui.LanguageToggleClickListener
import app.ui.OnboardingAdapter
import app.ui.OnboardingPage
import app.ui.OnboardingPagesSupplier
import app.ui.SheetClickListener
import app.ui.StartLoginClickListener
import app.ui.WidthColorAnimator
import app.util.DelayedAction
import java.util.Locale

class OnboardingActivity : AppCompatActivity() {

    var currentPage = 0
    lateinit var dots: ArrayList<View>
    val slides: List<OnboardingPage> by lazy(OnboardingPagesSupplier)

    companion object { const val DEFAULT_PAGE = 0 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_onboarding, null, false)
        // Returns Nothing, so each lookup below yields a non-null view or fails at once with an
        // exception naming the missing resource.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val btnLanguage = ViewBindings.findChildViewById<Button>(view, R.id.btn_language)
            ?: missingView(R.id.btn_language)
        val btnNext = ViewBindings.findChildViewById<Button>(view, R.id.btn_next)
            ?: missingView(R.id.btn_next)
        val btnSecondary = ViewBindings.findChildViewById<Button>(view, R.id.btn_secondary)
            ?: missingView(R.id.btn_secondary)
        val btnPrimary = ViewBindings.findChildViewById<Button>(view, R.id.btn_primary)
            ?: missingView(R.id.btn_primary)
        val dotsLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.dots)
            ?: missingView(R.id.dots)
        val pager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.pager)
            ?: missingView(R.id.pager)
        // The inflated root must be a FrameLayout, or the cast throws.
        val binding = OnboardingViews(
            view as FrameLayout, btnLanguage, btnNext, btnSecondary, btnPrimary, dotsLayout, pager
        )
        setContentView(binding.root)

        binding.pager.adapter = OnboardingAdapter(this)
        binding.pager.setPageTransformer(ParallaxPageTransformer(6))
        binding.pager.registerOnPageChangeCallback(PageChangeListener(this, binding))
        buildDots(binding)
        // Page 0 is painted without animation, so the dots start at their final sizes.
        updateDots(0, animate = false)
        updateNextButton(binding, 0)

        binding.btnNext.setOnClickListener(SheetClickListener(this, binding, 1))
        binding.btnPrimary.setOnClickListener(StartLoginClickListener(this, 0))
        binding.btnSecondary.setOnClickListener(StartLoginClickListener(this, 1))

        SessionManager.attachPressFeedback(binding.btnNext)
        SessionManager.attachPressFeedback(binding.btnSecondary)
        SessionManager.attachPressFeedback(binding.btnPrimary)
        SessionManager.attachPressFeedback(binding.btnLanguage)

        // The button offers the language that is not currently in use
        var languageTag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // An empty tag list means no app-specific locale is set, so the device default decides.
        if (languageTag.isBlank()) {
            languageTag = Locale.getDefault().toLanguageTag()
        }
        // Only the start of the tag string is checked, so "fa" and "fa-IR" both count as Persian;
        // when several tags are set, only the first one matters.
        binding.btnLanguage.text = if (languageTag.startsWith("fa")) "English" else "\u0641\u0627\u0631\u0633\u06cc"

        binding.btnLanguage.setOnClickListener(LanguageToggleClickListener())

        SessionManager.staggerIn(arrayOf<View>(binding.btnLanguage, binding.btnPrimary))
        SessionManager.staggerIn(
            arrayOf<View>(binding.dots, binding.btnNext, binding.btnSecondary), 55L
        )
        binding.root.post(DelayedAction(7, binding))
    }

    fun updateNextButton(binding: OnboardingViews, index: Int) {
        // With 4 slides, index 3 is the last and gets the get-started label on an orange tint;
        // with no slides, size - 1 is -1 and no index matches.
        val isLast = index == slides.size - 1
        val labelRes = if (isLast) R.string.cta_get_started else R.string.cta_next
        binding.btnNext.apply {
            setText(labelRes)
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this@OnboardingActivity, if (isLast) R.color.orange_main else R.color.primary)
            )
        }
    }

    private fun buildDots(binding: OnboardingViews) {
        val defaultColor = ContextCompat.getColor(this, R.color.onboarding_dot_inactive)

        // Makes one 8dp square per slide with a 4dp corner radius, which renders as a circle,
        // spaced 7dp apart and painted in the inactive color.
        dots = slides.mapTo(ArrayList<View>(slides.size)) {
            View(this).apply {
                layoutParams = LinearLayout.LayoutParams(dpToPx(8), dpToPx(8)).apply {
                    marginEnd = dpToPx(7)
                    gravity = Gravity.CENTER_VERTICAL
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dpToPx(4).toFloat()
                    setColor(defaultColor)
                }
            }
        }
        dots.forEach { binding.dots.addView(it) }
    }

    fun updateDots(activeIndex: Int, animate: Boolean) {
        // activeIndex must be a valid slide index, or the lookup throws.
        val activeColor = ContextCompat.getColor(this, slides[activeIndex].colorRes)
        val inactiveColor = ContextCompat.getColor(this, R.color.onboarding_dot_inactive)

        dots.forEachIndexed { index, dot ->
            val targetWidthPx = dpToPx(if (index == activeIndex) 24 else 8)
            val targetColor = if (index == activeIndex) activeColor else inactiveColor

            // Animate only when system animations are not switched off
            if (animate && Settings.Global.getFloat(
                    contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
                ) != 0f
            ) {
                val currentWidthPx = dot.layoutParams.width
                // The previous color is read from the dot's tag, which both branches set to the
                // color last applied; with no tag or no GradientDrawable background, the inactive
                // color is the start point.
                val currentColor = (dot.background as? GradientDrawable)?.let {
                    dot.tag as? Int
                } ?: inactiveColor

                ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 260L
                    addUpdateListener(WidthColorAnimator(dot, currentWidthPx, targetWidthPx, currentColor, targetColor))
                    start()
                }
                // The tag takes the target color at once, so a call made while this animation is
                // still running starts from that target rather than from a color partway through.
                dot.tag = targetColor
            } else {
                dot.layoutParams.width = targetWidthPx
                dot.requestLayout()
                (dot.background as? GradientDrawable)?.setColor(targetColor)
                dot.tag = targetColor
            }
        }
    }

    /**
     * Truncates toward zero: at density 2.75, 7dp gives 19.25 and so 19 px.
     */
    fun dpToPx(dp: Int) = (dp * resources.displayMetrics.density).toInt()
}
