package app.shell

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The periodic alert check: posts each of the user's alerts not yet in `seen_alerts`, then marks it seen. */
class AlertsWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val token = SessionManager.getToken(ctx) ?: return Result.success()
        // While delivery is paused (no permission), alerts stay unseen until it resumes.
        if (!AppUtils.isPermissionGranted(ctx)) return Result.success()
        val response = ApiClient.get(ServerConfig.BASE_URL, "/api/alerts", token)
        val alerts = response.detail?.optJSONArray("alerts")
        if (!response.isSuccess || alerts == null) return Result.failure()
        val prefs = SessionManager.getPrefs(ctx)
        val seen = prefs.getStringSet("seen_alerts", null).orEmpty().toMutableSet()
        for (i in 0 until alerts.length()) {
            val alert = alerts.getJSONObject(i)
            val id = alert.optString("id")
            if (seen.add(id)) AppUtils.postNotification(ctx, alert.optString("title"), alert.optString("body"), id.hashCode())
        }
        prefs.edit().putStringSet("seen_alerts", seen).apply()
        return Result.success()
    }
}
