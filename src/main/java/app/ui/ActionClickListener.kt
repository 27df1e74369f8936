package app.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.taldetor.app.MainActivity
import com.taldetor.app.SettingsActivity
import app.shell.Release
import app.shell.SessionManager

/**
 * kind 0 expects a MainActivity host, a Release payload and a dialog target; any other value
 * expects a SettingsActivity host.
 */
class ActionClickListener(val host: AppCompatActivity, val payload: Any?, val target: KeyEvent.Callback, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            // "Skip" on the update dialog: remember the skipped version and close the dialog.
            0 -> {
                val activity = host as MainActivity
                val release = payload as Release
                val dialog = target as BottomSheetDialog
                // updateDialogShower reads this key and stays silent for this exact version code.
                SessionManager.getPrefs(activity).edit().putInt("update_skipped_code", release.versionCode).apply()
                dialog.dismiss()
            }
            // Settings row: short haptic tick, then run the row action or toggle its switch.
            else -> {
                val t = host as SettingsActivity
                val vv = target as MaterialSwitch
                // Haptic errors are swallowed so the row action still runs.
                runCatching {
                    val vib = t.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    if (vib != null) {
                        if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createOneShot(8, VibrationEffect.DEFAULT_AMPLITUDE)) else @Suppress("DEPRECATION") vib.vibrate(8)
                    }
                }
                (payload as (() -> Unit)?).let { if (it != null) it() else vv.setChecked(!vv.isChecked()) }
            }
        }
    }
}
