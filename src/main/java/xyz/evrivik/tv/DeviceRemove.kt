/*
 * Asks the service to remove the device with this mac, then queues SettingsReopen on the UI
 * thread.
 */
package xyz.evrivik.tv

internal class DeviceRemove(private val api: Api, private val mac: String, private val a: MainActivity) : () -> Unit {
    override fun invoke() {
        try { api.appPost("devices", "do" to "remove", "mac" to mac) } catch (e: Exception) {} // settings reopen either way
        a.ui(SettingsReopen(a))
    }
}
