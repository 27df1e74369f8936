/*
 * Binds the onboarding activity's slides list into RecyclerView pages. Each item inflates
 * item_slide into a PageViewHolder and copies one page's drawables, colours and strings into those
 * views.
 */
package app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.taldetor.app.OnboardingActivity

class OnboardingAdapter(private val activity: OnboardingActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The count is read live from activity.slides on every call.
     */
    override fun getItemCount(): Int = activity.slides.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(com.taldetor.app.R.layout.item_slide, parent, false)
        return PageViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder is the only source of holders and always
        // returns a PageViewHolder.
        val h = holder as PageViewHolder
        val page = activity.slides[position]

        h.background.setBackgroundResource(page.backgroundRes)
        h.overlay.setBackgroundResource(page.overlayRes)
        h.icon.setImageResource(page.iconRes)
        // iconTint and subtitleTint hold colour resource ids, which are resolved against the
        // item's context before being applied.
        h.icon.setColorFilter(ContextCompat.getColor(h.itemView.context, page.iconTint))
        h.title.setText(page.title)
        h.subtitle.setText(page.subtitle)
        h.subtitle.setTextColor(ContextCompat.getColor(h.itemView.context, page.subtitleTint))
    }
}
