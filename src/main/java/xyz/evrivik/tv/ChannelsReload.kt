/*
 * Swaps in freshly fetched groups and channels while keeping the viewer's place, then refilters
 * and, only if the guide is open, pushes the new channels, rows and categories to it.
 */
package xyz.evrivik.tv

// Channel list reload: applied on the UI thread once fetched.
internal class ChannelsReload(
    private val a: MainActivity,
    private val g: List<String>,
    private val cs: List<Chan>,
) : () -> Unit {
    override fun invoke() {
        // Remember the current and last channel by id so they can be found again in the new list.
        val keepId = a.chans.getOrNull(a.cur)?.id
        val lastId = a.chans.getOrNull(a.last)?.id
        a.groups = g; a.chans = cs; a.cats = a.buildCats()
        // If the current channel is gone, cur is clamped to the new end, e.g. cur 10 in an
        // 8-channel list becomes 7; with no prior channel it becomes -1.
        a.cur = a.chans.indexOfFirst { keepId != null && it.id == keepId }.let { if (it < 0 && keepId != null) a.cur.coerceAtMost(a.chans.size - 1) else it }
        // last becomes -1 when its channel is no longer present.
        a.last = a.chans.indexOfFirst { lastId != null && it.id == lastId }
        a.filter()
        if (a.guideOpen()) { val gv = a.guideView; gv.setChans(a.chans); gv.setRows(a.view); gv.setCats(a.cats); gv.invalidate() }
    }
}
