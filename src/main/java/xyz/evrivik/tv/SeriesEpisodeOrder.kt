/*
 * Comparator that sorts the season keys of a series' episode map before they are flattened.
 */
package xyz.evrivik.tv

// Orders season keys numerically; keys that aren't numbers count as 0.
internal class SeriesEpisodeOrder : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return compareValues(a.toIntOrNull() ?: 0, b.toIntOrNull() ?: 0)
    }
}
