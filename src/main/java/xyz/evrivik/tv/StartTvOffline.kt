/*
 * Clears the loading indicator and shows a connection message flagged as an error.
 */
package xyz.evrivik.tv

internal class StartTvOffline(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loading(false)
        activity.message("Can't reach the TV service. Check the internet connection.", error = true)
    }
}
