package app.transform

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.taldetor.app.R

/** The slide's background lags behind the page by 1/[factor] of its width; the icon runs ahead. */
class ParallaxPageTransformer(private val factor: Int) : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val shift = position * page.width / factor
        page.findViewById<View>(R.id.page_background)?.translationX = -shift
        page.findViewById<View>(R.id.icon)?.translationX = shift
    }
}
