package xyz.evrivik.tv

import org.json.JSONObject

/**
 * Fetches the device list and account, each null on failure, then hands both to SettingsOpenRows
 * through activity.ui.
 */
internal class SettingsOpenLoad(private val api: Api, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Both lookups are best-effort: the settings screen still opens if either one fails.
        val devices = try { api.app("devices") } catch (e: Exception) { null }
        val acct = try { api.account() } catch (e: Exception) { null }
        activity.ui(SettingsOpenRows(activity, devices, acct))
    }
}
