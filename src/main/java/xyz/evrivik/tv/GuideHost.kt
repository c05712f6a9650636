/*
 * Lists the calls a guide uses to ask the player about the playing channel, favourites and
 * programmes, and to report picks, category changes, menus and closing.
 */
package xyz.evrivik.tv

/**
 * Everything the guide needs from the player, as a small interface, so the guide
 * never reaches down into the player's internals.
 */
interface GuideHost {
    fun playingIndex(): Int
    fun isFav(id: Long): Boolean
    fun guideFor(id: Long): List<Prog>?
    fun guideNeed(ids: List<Long>)
    fun guideSetCategory(i: Int)
    fun guidePick(chanIndex: Int, p: Prog)
    fun guideDesc(id: Long, p: Prog): String
    fun guideMenu(id: String)
    fun guideClose()
}
