/*
 * Fetches the account profile with the given token and writes its creation date into the settings
 * screen's profile date label. When the app locale starts with "fa", the date is converted to the
 * Jalali calendar and shown with Persian digits and month names. Otherwise it appears as Gregorian
 * month, day and year. load must be called from a coroutine.
 */
package app.ui

import androidx.appcompat.app.AppCompatDelegate
import app.shell.ApiClient
import app.shell.AppUtils
import app.shell.ServerConfig
import com.taldetor.app.R
import com.taldetor.app.SettingsActivity
import java.util.Locale

class ProfileDateLoader(val activity: SettingsActivity, val token: String) {

    suspend fun load() {
        val wr = activity
        val resp = runCatching {
            ApiClient.get(
                ServerConfig.BASE_URL,
                "/api/account/profile",
                token
            )
        }.getOrNull()
        // A request that throws, a non-success reply, or a finishing or destroyed activity all
        // stop here, so the views of a dead screen are never touched.
        if (resp == null || !resp.isSuccess || wr.isFinishing || wr.isDestroyed) return
        val detail = resp.detail
        val createdAt = detail?.optString("created_at")?.takeIf { !it.isBlank() } ?: return
        val binding = wr.binding
        // An empty app locale list falls back to the device default tag.
        val lang = AppCompatDelegate.getApplicationLocales().toLanguageTags()
            .let { if (it.isBlank()) Locale.getDefault().toLanguageTag() else it }
        val isFa = lang.startsWith("fa")
        // Falls back to the raw value when the date can't be parsed
        var dateStr = createdAt
        // Only the first ten characters are split, so "2024-03-15T10:00:00Z" yields 2024, 03, 15.
        // A value without dashes gives fewer than three parts and is shown raw.
        val parts = createdAt.trim().take(10).split("-")
        if (parts.size >= 3) {
            val sy = parts[0].toIntOrNull()
            val sm = parts[1].toIntOrNull()
            val sd = parts[2].toIntOrNull()
            if (sy != null && sm != null && sd != null && sm in 1..12 && sd in 1..31) {
                if (isFa) {
                    // Jalali: get date from created_at (which is Gregorian from the server)
                    // Simple Gregorian to Jalali
                    val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
                    var jy = if (sy > 1600) 979 else 0
                    val gy2 = if (sy > 1600) sy - 1600 else sy - 621
                    val gy3 = if (sm > 2) gy2 + 1 else gy2
                    var days = (gy2 * 365) + ((gy3 + 3) / 4) - ((gy3 + 99) / 100) + ((gy3 + 399) / 400) - 80 + sd + gdm[sm - 1]
                    jy += (days / 12053) * 33   // 12053 = days in 33 years
                    days %= 12053
                    jy += (days / 1461) * 4     // 1461 = days in 4 years
                    days %= 1461
                    // Past the first year of a four-year block, one day is removed before counting
                    // whole years. For example, days 366 adds one year and leaves day 0.
                    if (days > 365) {
                        jy += (days - 1) / 365
                        days = (days - 1) % 365
                    }
                    // Day index 0..185 falls in months 1 to 6 of 31 days each, so 185 gives month
                    // 6, day 31. From 186 on, 30-day months start at month 7, so 186 gives month
                    // 7, day 1.
                    val jm = if (days < 186) {
                        1 + (days / 31)
                    } else {
                        7 + ((days - 186) / 30)
                    }
                    val jd = 1 + (if (days < 186) (days % 31) else (days - 186) % 30)
                    dateStr = AppUtils.toPersianDigits(jd.toString()) + " " + AppUtils.PERSIAN_MONTHS[jm - 1] + " " +
                        AppUtils.toPersianDigits(jy.toString())
                } else {
                    // Show Gregorian date
                    dateStr = AppUtils.GREGORIAN_MONTHS[sm - 1] + " " + sd + ", " + sy
                }
            }
        }
        binding.profileDate.text = wr.getString(R.string.settings_profile_date, dateStr)
    }
}
