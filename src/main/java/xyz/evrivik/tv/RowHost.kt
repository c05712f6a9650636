/*
 * Callbacks a RowAdapter makes by position; focus and key handlers are optional.
 */
package xyz.evrivik.tv

interface RowHost {
    fun onRowClick(pos: Int, row: Row)
    fun onRowFocus(pos: Int, row: Row) {}
    /** Return true to consume the key. */
    fun onRowKey(pos: Int, row: Row, keyCode: Int): Boolean = false
}
