package app.shell

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/** Alternates the view's scale between 1 and 1 + [scale], one step per run,
 *  for as long as the view's tag stays "fz_breath_loop". */
class BreathAnimator(
    private val view: View,
    private val expanding: Boolean,
    private val scale: Float,
    private val duration: Long,
) : Runnable {
    override fun run() {
        // Each run flips direction. For example, with scale 0.05, runs alternate between 1.05 and
        // 1.
        val grow = !expanding
        // Clearing or changing the tag ends the loop at the next step.
        if (view.tag != "fz_breath_loop") return
        view.animate()
            .scaleX(if (grow) 1f + scale else 1f)
            .scaleY(if (grow) 1f + scale else 1f)
            .setDuration(duration)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction(BreathAnimator(view, grow, scale, duration))
            .start()
    }
}
