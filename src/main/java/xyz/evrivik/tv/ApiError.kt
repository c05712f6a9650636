package xyz.evrivik.tv

/** The server answered with an error. */
class ApiError(msg: String) : Exception(msg)
