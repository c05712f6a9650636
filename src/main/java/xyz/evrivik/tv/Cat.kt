package xyz.evrivik.tv

/** A movie or series category. */
data class Cat(val id: String, val name: String)
