package xyz.evrivik.tv

/** A guide programme: start [s], end [e] and title [t]. */
data class Prog(val s: Long, val e: Long, val t: String)
