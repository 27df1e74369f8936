package app.shell

import android.view.MotionEvent
import android.view.View

/** Scales the view down while pressed and back on release; returns false so clicks still fire. */
class PressFeedbackListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90L).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(140L).start()
        }
        return false
    }
}
