package xyz.evrivik.tv

/** One TV channel. */
data class Chan(
    val id: Long,
    val n: Int,
    val name: String,
    val logo: String,
    val g: Int,
    val free: Boolean,
    val arch: Boolean,
)
