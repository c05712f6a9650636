/*
 * Derives device identifiers by hashing the Android ID with SHA-256 under different prefixes, so
 * one install always reports the same values and id never equals sn.
 */
package xyz.evrivik.tv

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * Deterministic device identity derived from the Android ID.
 */
object Device {
    /**
     * Returns "unknown" when no ID is set, so every such device shares one id and sn.
     */
    private fun androidId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    private fun sha(s: String): String {
        val md = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        return md.joinToString("") { "%02x".format(it) }
    }

    /** A stable MAC-shaped id, e.g. "02:FA:3C:91:AA:07". */
    fun id(ctx: Context): String {
        // Uses the first 8 hex digits, e.g. "3c91aa07" becomes "02:FA:3C:91:AA:07".
        val h = sha("fptv-device|${androidId(ctx)}").substring(0, 8).uppercase()
        return "02:FA:" + h.chunked(2).joinToString(":")
    }

    /** A 16-char hex serial. */
    fun sn(ctx: Context): String = sha("fptv-sn|${androidId(ctx)}").substring(0, 16)

    /** Manufacturer and model, at most 40 characters. */
    fun model(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(40)
}
