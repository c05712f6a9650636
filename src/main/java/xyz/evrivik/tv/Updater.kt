/*
 * Fetches a version file from SERVER in the background and offers a dialog when it lists a higher
 * version code. It then downloads the APK into the cache, checks its package name and signatures,
 * and hands it to the system installer. Network and file work runs inside bg, and every dialog,
 * note or activity start is posted back through ui. Before the installer opens, the current time
 * is stored as selfupd, which the Updated receiver reads to relaunch the app.
 */
package xyz.evrivik.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The app's own updater: it asks the package server for version.json and, when a
 * newer build is listed, downloads the APK and opens the system installer.
 *
 * [bg] runs work off the main thread, [ui] runs it back on it, and [note] shows a
 * message to the viewer.
 */
class Updater(
    private val act: Activity,
    private val bg: ((() -> Unit) -> Unit),
    private val ui: ((() -> Unit) -> Unit),
    private val note: (String) -> Unit,
) {

    /** Ask the server what's current. [quiet] = notify only when a newer build exists. */
    fun check(quiet: Boolean) {
        bg {
            try {
                val j = JSONObject(Http.get("$SERVER/app/version.json"))
                // optInt yields 0 when version_code is missing, so a file without it never
                // triggers an offer.
                val code = j.optInt("version_code")
                val name = j.optString("version_name")
                val url = j.optString("url", "$SERVER/app/fptv.apk")
                ui {
                    // The offer appears only when the listed version code is above this build's;
                    // otherwise a message shows only for a manual check.
                    if (code > BuildConfig.VERSION_CODE) offer(name, j.optString("notes"), url)
                    else if (!quiet) note("You have the newest version (${BuildConfig.VERSION_NAME}).")
                }
            } catch (e: Exception) {
                if (!quiet) ui { note("Couldn't check for updates right now.") }
            }
        }
    }

    private fun offer(name: String, notes: String, url: String) {
        val msg = notes.ifBlank { "A new version of the app is ready." }
        AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Update to version $name?")
            .setMessage(msg)
            .setPositiveButton("Update now") { _, _ -> download(url) }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun download(url: String) {
        // Android 8+ needs the per-app "install unknown apps" permission; send the viewer to that setting first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.packageManager.canRequestPackageInstalls()) {
            note("Allow this app to install updates, then choose Update again.")
            try {
                act.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${act.packageName}")))
            } catch (e: Exception) {
                note("Turn on \"Install unknown apps\" for this app in the TV's settings, then try again.")
            }
            return
        }
        note("Downloading the update...")
        bg {
            try {
                // Each download overwrites the same cache file.
                val dir = File(act.cacheDir, "updates").apply { mkdirs() }
                val file = File(dir, "fptv.apk")
                (URL(url).openConnection() as HttpURLConnection).let {
                    // The limits are 15 s to connect and 60 s between reads. A timeout throws and
                    // ends in the failure note.
                    it.connectTimeout = 15000; it.readTimeout = 60000
                    it.inputStream.use { ins -> file.outputStream().use { out -> ins.copyTo(out) } }
                    it.disconnect()
                }
                // The file is deleted unless it is this package signed with the same certificates.
                // The throw routes to the same failure note.
                if (!sameSigner(file)) {
                    file.delete()
                    throw java.io.IOException("Downloaded package does not match this app")
                }
                ui { install(file) }
            } catch (e: Exception) { ui { note("The update didn't download. Try again in a moment.") } }
        }
    }

    /** True when [f] is a build of this same package, signed with the same certificates. */
    @Suppress("DEPRECATION")
    private fun sameSigner(f: File): Boolean {
        val pm = act.packageManager
        val mine = pm.getPackageInfo(act.packageName, PackageManager.GET_SIGNATURES).signatures?.toSet()
        // A null result means the archive could not be parsed, which counts as a mismatch.
        val theirs = pm.getPackageArchiveInfo(f.path, PackageManager.GET_SIGNATURES) ?: return false
        val theirSigs = theirs.signatures?.toSet()
        // Sets are compared, so certificate order does not matter. An empty or missing set on the
        // installed app never matches.
        return theirs.packageName == act.packageName && !mine.isNullOrEmpty() && mine == theirSigs
    }

    /**
     * commit() stores the mark synchronously before the installer starts, so it is on disk even if
     * the process ends during the install.
     */
    private fun install(f: File) {
        // Mark the self-update so Updated can relaunch the app once it is installed.
        act.getSharedPreferences("fptv", Context.MODE_PRIVATE)
            .edit().putLong("selfupd", System.currentTimeMillis()).commit()
        // getUriForFile needs a FileProvider declared with this authority whose paths include the
        // updates cache folder. The read grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(act, "${act.packageName}.files", f)
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try { act.startActivity(i) } catch (e: Exception) { note("This TV wouldn't open the installer.") }
    }
}
