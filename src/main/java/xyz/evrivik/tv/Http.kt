/*
 * Sends GET and form POST requests over HttpURLConnection and returns the body as text,
 * disconnecting after every call. Both paths use open for timeouts and headers and read for status
 * handling and gzip decoding.
 */
package xyz.evrivik.tv

import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Plain HttpURLConnection with gzip.
 */
object Http {

    private fun open(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        // Values are milliseconds: 12 seconds to connect and 40 seconds for each read.
        c.connectTimeout = 12_000
        c.readTimeout = 40_000
        c.setRequestProperty("Accept-Encoding", "gzip")
        c.setRequestProperty("User-Agent", "FPTV-Android/${BuildConfig.VERSION_NAME}")
        return c
    }

    private fun read(c: HttpURLConnection): String {
        val code = c.responseCode
        // A status of 400 or higher reads the error body, which is returned as ordinary text.
        // ApiError is thrown only when there is no error body.
        val raw = if (code >= 400) c.errorStream ?: throw ApiError("The server said $code") else c.inputStream
        // Unwrap only when the answer says it is gzip.
        val stream = if ("gzip".equals(c.contentEncoding, ignoreCase = true)) GZIPInputStream(raw) else raw
        return stream.bufferedReader().use { it.readText() }
    }

    fun get(url: String): String {
        val c = open(url)
        return try { read(c) } finally { c.disconnect() }
    }

    fun post(url: String, form: List<Pair<String, String>>): String {
        val c = open(url)
        return try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Encoded the same way as Api's query string. The method and headers must be set
            // before outputStream is opened.
            val body = form.joinToString("&") { "${enc(it.first)}=${enc(it.second)}" }
            c.outputStream.use { it.write(body.toByteArray()) }
            read(c)
        } finally {
            c.disconnect()
        }
    }
}
