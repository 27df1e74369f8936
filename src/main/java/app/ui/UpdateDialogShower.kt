/*
 * Asks the server for the latest release and, when it is newer and not skipped, shows it in a
 * bottom sheet. The sheet holds localized notes and a header with the version and size. The dialog
 * and a progress binding are stored on `MainActivity`, and its `DismissListener` clears them
 * again. If an earlier download of the same version finished and its APK is still on disk, the
 * sheet offers to install it; otherwise it offers a download.
 */
package app.ui

import android.app.DownloadManager
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import com.taldetor.app.MainActivity
import com.taldetor.app.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import progress.ProgressBinding
import app.shell.AppUtils
import shell.DownloadProgressInfo
import app.shell.Release
import app.shell.ServerConfig
import app.shell.SessionManager
import java.io.File
import java.util.Locale

/**
 * `force` shows result toasts even when there is nothing to install, and bypasses the user's skip
 * choice.
 */
suspend fun updateDialogShower(host: MainActivity, force: Boolean) {
        // A null release means no update; the function returns before any dialog state is touched.
        val info: Release = SessionManager.checkForUpdate(ServerConfig.BASE_URL) ?: run {
            if (force) Toast.makeText(host, R.string.you_have_latest, Toast.LENGTH_SHORT).show()
            return
        }
        // Only version codes above 15 count as an update.
        if (info.versionCode <= 15) {
            if (force) {
                val text = host.getString(R.string.update_available_with, "2.5.0")
                Toast.makeText(host, text, Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Skip if the user has already chosen to skip this exact version.
        if (!info.forceUpdate && !force) {
            // The default of -1 can never equal a version code that has passed the check above.
            val skipped: Int = SessionManager.getPrefs(host)
                .getInt("update_skipped_code", -1)
            if (skipped == info.versionCode) return
        }

        // `runCatching` swallows any failure from dismissing a dialog that is already gone.
        runCatching { host.loadingDialog?.dismiss() }
        // The release whose download host.downloadId holds, read before this one replaces it.
        val knownInfo: Release? = host.updateInfo
        host.updateInfo = info
        host.updateChecked = true
        val dlg = BottomSheetDialog(host)
        val dv = host.layoutInflater.inflate(R.layout.dialog_update, null)
        val tvTitle = dv.findViewById<TextView>(R.id.tvUpdateTitle)
        val tvNotes = dv.findViewById<TextView>(R.id.tvUpdateNotes)
        val notesScroll = dv.findViewById<ViewGroup>(R.id.updateNotesScroll)
        val btnInstall = dv.findViewById<Button>(R.id.btnUpdateInstall)
            val btnSkip = dv.findViewById<Button>(R.id.btnUpdateSkip)
            val progressBar = dv.findViewById<LinearProgressIndicator>(R.id.updateProgressBar)
            val tvProgress2 = dv.findViewById<TextView>(R.id.tvUpdateProgress)
        // An empty app locale list yields blank tags, so the system default locale is used
        // instead.
        var languageTags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        if (languageTags.isBlank()) {
            languageTags = Locale.getDefault().toLanguageTag()
        }
        // The match is case-sensitive and only checks the start of the string. For example,
        // "fa-IR" counts as Persian, but "en-US,fa" does not.
        val isFa = languageTags.startsWith("fa", false)
        // If the notes in the preferred language are blank, the notes in the other language are
        // used.
        var notes = if (isFa) {
            if (!info.notesFa.isBlank()) info.notesFa else info.notesEn
        } else {
            if (!info.notesEn.isBlank()) info.notesEn else info.notesFa
        }
        notes = notes.trim()
        tvNotes.text = notes
        // The notes area is hidden when empty.
        notesScroll.visibility = if (notes.isBlank()) View.GONE else View.VISIBLE
        var header = "v" + info.versionName
        if (info.sizeBytes > 0) {
            // The size is converted using 1048576 = 1024 × 1024. For example, 5242880 bytes become
            // 5.0 in the formatted string. A size of 0 or less leaves the header as just "v" plus
            // the version name.
            header = "$header · " + host.getString(R.string.update_size, info.sizeBytes.toFloat() / 1048576f)
        }
        tvTitle.text = header
        // Gives the host references to the install button, progress bar and progress text while
        // this dialog is shown.
        host.updateBinding = ProgressBinding(btnInstall, progressBar, tvProgress2, 4)
        host.loadingDialog = dlg

        // ── Recovery: if a download for this version already completed and the
        // APK is still on disk, offer to install it instead of downloading again.
        var handled = false
        val dlId: Long = host.downloadId
                // Recovery needs a non-negative download id and the same version code in the
                // release stored before this call. For example, a stored 17 against a new 18 falls
                // through to a fresh download.
                if (dlId >= 0L && knownInfo != null && knownInfo.versionCode == info.versionCode) {
                    // A null status skips recovery, and the download button is used.
                    val st: DownloadProgressInfo? = AppUtils.queryDownload(host, dlId)
                    if (st != null) {
                        when (st.status) {
                            DownloadManager.STATUS_SUCCESSFUL -> { // APK may still exist
                                val fileName: String = host.apkFileName ?: ""
                                val dlDir: File? = host.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                // Recovery only counts a regular file with non-zero length; a
                                // missing downloads directory yields null.
                                val apk: File? = if (dlDir == null) null else File(dlDir, fileName).takeIf { it.isFile && it.length() > 0 }
                                if (apk != null) {
                                    btnInstall.setText(R.string.action_install)
                                    btnInstall.setOnClickListener(MainClickListener(host, 0))
                                    tvProgress2.visibility = View.VISIBLE
                                    tvProgress2.setText(R.string.update_download_done_install)
                                    handled = true
                                }
                            }
                        }
                    }
                }
            // Reached for any status other than successful, and when the finished APK is no longer
            // on disk.
            if (!handled) {
                btnInstall.setText(R.string.action_download_update)
                btnInstall.setOnClickListener(MainClickListener(host, 3))
            }
            // A forced update hides Skip and also, below, blocks cancelling the dialog with back
            // or an outside tap.
            btnSkip.visibility = if (info.forceUpdate) View.GONE else View.VISIBLE
            // Skip stores this version code under "update_skipped_code", which the skip check
            // above compares against.
            btnSkip.setOnClickListener(ActionClickListener(host, info, dlg, 0))
            // Dismissing resets loadingDialog and updateBinding set above.
            dlg.setOnDismissListener(DismissListener(host, dlg))
            dlg.setCancelable(!info.forceUpdate)
            dlg.setContentView(dv)
            dlg.show()

    }
