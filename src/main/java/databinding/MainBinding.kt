package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taldetor.app.R

/** The views of activity_main that MainActivity and its helpers read. */
class MainBinding(
    val root: FrameLayout,
    val webView: WebView,
    val swipeRefresh: SwipeRefreshLayout,
    val bottomNav: BottomNavigationView,
    val bootOverlay: View,
    val bootGlyph: ImageView,
    val errorLayout: View,
    val retryButton: Button,
    val progressBar: ProgressBar,
    val loadingOverlay: View,
    val headerButton: ImageButton,
    val tierBadge: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): MainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            return MainBinding(
                root,
                root.findViewById(R.id.webView),
                root.findViewById(R.id.swipeRefresh),
                root.findViewById(R.id.bottomNav),
                root.findViewById(R.id.bootOverlay),
                root.findViewById(R.id.bootGlyph),
                root.findViewById(R.id.errorLayout),
                root.findViewById(R.id.retryButton),
                root.findViewById(R.id.progressBar),
                root.findViewById(R.id.loadingOverlay),
                root.findViewById(R.id.headerButton),
                root.findViewById(R.id.tierBadge),
            )
        }
    }
}
