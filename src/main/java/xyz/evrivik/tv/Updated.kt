/*
 * Reads the selfupd time that Updater.install writes, clears it and starts MainActivity in a new
 * task. Without a recent mark the broadcast is ignored, and launch errors are swallowed.
 */
package xyz.evrivik.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Relaunches the app after a self-update that was started within the last hour. */
class Updated : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val prefs = ctx.getSharedPreferences("fptv", Context.MODE_PRIVATE)
        val t = prefs.getLong("selfupd", 0L)
        // An hour is 3,600,000 ms. A mark 59 minutes old relaunches the app, while one 61 minutes
        // old is left in place and ignored.
        if (t == 0L || System.currentTimeMillis() - t > 60 * 60 * 1000) return
        prefs.edit().remove("selfupd").apply()
        try {
            ctx.startActivity(Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) { }
    }
}
