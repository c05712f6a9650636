/*
 * Wraps one private preferences file with a typed property per setting, and each read returns its
 * default when the key is absent. Writes go through apply(), which queues the save, except
 * idleStopped, which uses commit(). signOut clears the account keys together but keeps the last
 * channel, the last update check and the interval settings.
 */
package xyz.evrivik.tv

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted state in a private SharedPreferences file ("fptv"), one property per
 * setting with its key and default.
 */
class Store(ctx: Context) {
    /**
     * Updated and Updater open this same file and use its selfupd key, so the file name is shared
     * with them.
     */
    private val prefs = ctx.getSharedPreferences("fptv", Context.MODE_PRIVATE)

    /**
     * The getter falls back to an empty string, so a missing or cleared user reads as empty rather
     * than null; pass works the same way.
     */
    var user: String
        get() = prefs.getString("user", "") ?: ""
        set(v) { prefs.edit().putString("user", v).apply() }

    var pass: String
        get() = prefs.getString("pass", "") ?: ""
        set(v) { prefs.edit().putString("pass", v).apply() }

    /** Sign-in mode: true = device code, false = username + password. */
    var byDevice: Boolean
        get() = prefs.getBoolean("bydev", false)
        set(v) { prefs.edit().putBoolean("bydev", v).apply() }

    /** Id of the last channel. */
    var lastChannel: Long
        get() = prefs.getLong("lastch", 0L)
        set(v) { prefs.edit().putLong("lastch", v).apply() }

    /** Stopped itself while idle — written with commit() so it is stored synchronously. */
    var idleStopped: Boolean
        get() = prefs.getBoolean("idlestop", false)
        set(v) { prefs.edit().putBoolean("idlestop", v).commit() }

    /** Time of the last update check (epoch seconds). */
    var lastUpdateCheck: Long
        get() = prefs.getLong("updchk", 0L)
        set(v) { prefs.edit().putLong("updchk", v).apply() }

    /** Guide refresh interval in minutes. */
    var guideMin: Int
        get() = prefs.getInt("guidemin", 15)
        set(v) { prefs.edit().putInt("guidemin", v).apply() }

    /** Channel-list refresh interval in hours. */
    var chanHours: Int
        get() = prefs.getInt("chanhrs", 1)
        set(v) { prefs.edit().putInt("chanhrs", v).apply() }

    /** App-update check interval in hours. */
    var updHours: Int
        get() = prefs.getInt("updhrs", 6)
        set(v) { prefs.edit().putInt("updhrs", v).apply() }

    /** True when a username and a password are stored. */
    val acctReady: Boolean get() = user.isNotEmpty() && pass.isNotEmpty()

    /**
     * Forget the account: the credentials, the login mode and the idle-stop flag all go together.
     */
    fun signOut() { prefs.edit().remove("user").remove("pass").remove("bydev").remove("idlestop").apply() }
}
