/*
 * Tears the session down on the UI and returns to activation with an explanatory prompt.
 */
package xyz.evrivik.tv

import android.view.View

class CheckStillOnSignOut(private val activity: MainActivity, private val api: Api) : () -> Unit {
    override fun invoke() {
        // Ignore the result if the session changed while the check was running.
        if (activity.api !== api) return
        activity.player.stop()
        activity.kind = ""
        activity.closeGuide(); activity.closePanel()
        activity.banner.visibility = View.GONE
        activity.centerHide("idle")
        activity.store.signOut()
        // Nulling api after the identity check makes any later check from the same session return
        // early.
        activity.api = null
        activity.showActivation("This TV was removed from its account. To activate it again, add this code:")
    }
}
