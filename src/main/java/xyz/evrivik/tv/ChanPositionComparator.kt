/*
 * Sorting comparator for chans indices; ids absent from pos yield null, which compareValues sorts
 * ahead of every position.
 */
package xyz.evrivik.tv

class ChanPositionComparator(private val pos: HashMap<Long, Int>, private val activity: MainActivity) : Comparator<Int> {
    // Orders channel indices by their channel's position in pos.
    override fun compare(x: Int, y: Int) =
        compareValues(pos[activity.chans[x].id], pos[activity.chans[y].id])
}
