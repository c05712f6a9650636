/*
 * Reopens settings on the UI thread after a device has been removed.
 */
package xyz.evrivik.tv

internal class SettingsReopen(private val a: MainActivity) : () -> Unit {
    override fun invoke() {
        a.settingsOpen()
    }
}
