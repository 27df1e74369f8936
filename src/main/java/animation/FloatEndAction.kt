package animation

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/** Floats the view between 0 and -7 px, one step per run, for as long as the view's tag stays
 *  "fz_float_loop". */
class FloatEndAction(
    private val view: View,
    private val raised: Boolean,
    private val step: Int,
) : Runnable {
    override fun run() {
        // Clearing or changing the tag ends the loop at the next step.
        if (view.tag != "fz_float_loop") return
        val rise = !raised
        view.animate()
            .translationY(if (rise) -7f else 0f)
            .setDuration(2600L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction(FloatEndAction(view, rise, step))
            .start()
    }
}
