package xyz.evrivik.tv

/** A single line in a list: [num] in a fixed column, then [title] (bold when
 *  [playing]) and a faint [sub]-line. [tag] is handed back untouched to the host. */
class Row(val title: String, val sub: String = "", val num: String = "", val tag: Any? = null,
          val playing: Boolean = false)
