/*
 * Animator listener that sets a view's width from each frame value and, for gradient backgrounds,
 * its fill colour too.
 */
package app.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.view.View

class WidthColorAnimator(
    private val view: View,
    private val fromWidth: Int,
    private val toWidth: Int,
    private val fromColor: Int,
    private val toColor: Int,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Float values, which are used as the fraction. For example, 0.5
        // between widths 100 and 300 gives 200.
        val fraction = animation.animatedValue as Float
        val params = view.layoutParams
        params.width = (fromWidth + (toWidth - fromWidth) * fraction).toInt()
        view.requestLayout()

        (view.background as? GradientDrawable)?.let { drawable ->
            val argb = ArgbEvaluator().evaluate(fraction, fromColor, toColor) as Int
            drawable.setColor(argb)
        }
    }
}
