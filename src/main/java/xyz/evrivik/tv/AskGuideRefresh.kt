/*
 * Merges fetched guide lists into activity.guide, replacing the lists for any channel id already
 * there, then repaints every visible view that reads them.
 */
package xyz.evrivik.tv

import android.view.View

class AskGuideRefresh(private val activity: MainActivity, private val g: Map<Long, List<Prog>>) : () -> Unit {
    override fun invoke() {
        activity.guide.putAll(g)
        // Redraw whatever is currently showing guide data.
        if (activity.panelOpen() && (activity.mode == "live" || activity.mode == "guide")) activity.refreshRows()
        // Each check stands alone, so panel, banner and grid may all redraw.
        if (activity.banner.visibility == View.VISIBLE) activity.drawBanner()
        if (activity.guideOpen()) activity.guideView.invalidate()
    }
}
