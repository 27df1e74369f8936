/*
 * Recomputes a password score on every edit and uses it to colour four strength bars and set a
 * strength label. Each bar keeps its last target colour in its view tag, so only bars whose colour
 * changes are touched. Those bars are animated, or set instantly when system animations are off.
 * The score decides both how many bars fill and, through one shared colour, which shade they take.
 */
package app.ui

import android.animation.ValueAnimator
import android.graphics.Color
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat
import com.taldetor.app.R
import com.taldetor.app.SignupActivity

/**
 * One watcher drives the 4 bars and the strength label from the live password.
 * Score: 1 for ≥8 chars, +1 for ≥10, +1 for letters with digits, +1 for a symbol.
 * Bars fill and recolour weak→strong.
 */
class PasswordStrengthWatcher(private val activity: SignupActivity) : TextWatcher {
    /**
     * Only the final text matters, so the before and during callbacks stay empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val pw = s?.toString().orEmpty()
        val b = activity.binding
        val score = when {
            // A password under 8 characters scores 0, so no bar fills, and any non-empty text
            // still gets the weak label.
            pw.length < 8 -> 0
            else -> {
                var sc = 1 // ≥8
                if (pw.length >= 10) sc++
                if (pw.any { it.isDigit() } && pw.any { it.isLetter() }) sc++
                if (pw.any { !it.isLetterOrDigit() }) sc++
                sc
            }
        }
        val bars = listOf(b.rule1, b.rule2, b.rule3, b.rule4)
        val weakToStrong = listOf(
            R.color.error,
            R.color.warning,
            R.color.accent_secondary,
            R.color.success
        )
        val active = if (pw.isEmpty()) ContextCompat.getColor(activity, R.color.bg_tertiary)
        else ContextCompat.getColor(activity, weakToStrong[(score - 1).coerceIn(0, 3)])
        val inactive = ContextCompat.getColor(activity, R.color.bg_tertiary)
        bars.forEachIndexed { i, bar ->
            val filled = i < score && pw.isNotEmpty()
            val target = if (filled) active else inactive
            // The tag is set to the target before the animation finishes, so a quick next edit
            // compares against where the bar is heading, not its mid-animation colour.
            val cur = (bar.tag as? Int) ?: Color.parseColor("#232941")
            if (cur != target) {
                // Reduce-motion: set the color instantly instead of the 260ms
                // ArgbEvaluator bar recolour.
                val scale = Settings.Global.getFloat(
                    activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
                // A duration scale of 0 means animations are disabled.
                if (scale == 0f) {
                    bar.setBackgroundColor(target); bar.tag = target
                } else {
                    ValueAnimator.ofArgb(cur, target).apply {
                        duration = 260; addUpdateListener { bar.setBackgroundColor(it.animatedValue as Int) }
                    }.start()
                    bar.tag = target
                }
            }
        }
        // An empty field hides the label as INVISIBLE rather than GONE, so the label keeps its
        // space in the layout.
        if (pw.isEmpty()) b.strengthLabel.visibility = View.INVISIBLE
        else {
            b.strengthLabel.visibility = View.VISIBLE
            b.strengthLabel.text = when {
                score <= 1 -> activity.getString(R.string.strength_weak)
                score == 2 -> activity.getString(R.string.strength_fair)
                score == 3 -> activity.getString(R.string.strength_good)
                else -> activity.getString(R.string.strength_strong)
            }
        }
    }
}
