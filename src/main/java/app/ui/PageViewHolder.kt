/*
 * Caches the five views of one onboarding slide, so binding does not repeat findViewById. A layout
 * missing any of these ids fails when the holder is built.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldetor.app.R

class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val background: View = view.findViewById(R.id.page_background)
    val overlay: View = view.findViewById(R.id.page_overlay)
    val icon: ImageView = view.findViewById(R.id.icon)
    val title: TextView = view.findViewById(R.id.title)
    val subtitle: TextView = view.findViewById(R.id.subtitle)
}
