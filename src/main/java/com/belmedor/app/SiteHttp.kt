/*
 * Probes a shop site's login, feed and printer endpoints through a socket-based HTTP/1.1 client
 * that can connect to a fixed IP while still sending the site's Host header. main runs
 * probeSiteHttp and then probeUrlConnection. probeSiteHttp drives one SiteHttp whose cookie,
 * forceDnsFallback, usedDnsFallback and last-request state carry from call to call, so the login
 * must run first for the feed request to send its PHPSESSID. Each exchange loops through send and
 * read, follows same-host redirects, and turns a 401, a 403 or a redirect to a login path into an
 * ApiError.
 */
package com.belmedor.app

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException

// Diagnostic probe for the site's HTTP endpoints:
//   1. does login return a {"login":...} body, and is PHPSESSID stored?
//   2. what does a feed fetch do with the stored anonymous session?
//   3. does the forced DNS fallback reach the host?
fun main() {
    probeSiteHttp()
    probeUrlConnection()
}

// Second probe on stock HttpURLConnection: login status and whether Set-Cookie is visible.
private fun probeUrlConnection() {
    // With instanceFollowRedirects off, responseCode reports the login's own status, such as a
    // 302, rather than that of the page it points to.
    val conn = (URL("http://ticketsite.example/ajax/login.php").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        instanceFollowRedirects = false
    }
    conn.outputStream.use {
        it.write("""{"submit":{"username":"diagnostic","password":"diagnostic"}}""".toByteArray())
    }
    val status = conn.responseCode
    // The status line appears under a null key, which filterNotNull drops; lowercasing makes the
    // Set-Cookie check ignore case.
    val cookies = conn.headerFields.keys.filterNotNull().map { it.lowercase() }
    println("urlconnection_status=$status set_cookie_visible=${"set-cookie" in cookies} host_header_api=manual")
    conn.disconnect()
}

fun probeSiteHttp() {
    val http = SiteHttp()
    val loginBody = """{"submit":{"username":"diagnostic","password":"diagnostic"}}"""
        .toByteArray(Charsets.UTF_8)
    // This call is not wrapped in try, so a 401, a 403 or a 3xx to a login path makes exchange
    // throw and ends the probe here, even with followRedirects false.
    val loginResponse = http.exchange(
        method = "POST",
        url = "http://ticketsite.example/ajax/login.php",
        body = loginBody,
        contentType = "application/json; charset=utf-8",
        followRedirects = false,
        referer = false,
    )
    val loginJsonOk = loginResponse.body.contains("\"login\"")
    // cookie_stored is true only when read kept a Set-Cookie value starting with PHPSESSID=; the
    // == true also covers a null cookie.
    println("login_status=${loginResponse.code} login_json=$loginJsonOk cookie_stored=${http.cookie?.startsWith("PHPSESSID=") == true}")

    // Feed without logging in: the PHPSESSID just received is anonymous. An ApiError from
    // exchange() is recorded rather than propagated.
    val cookieBeforeFeed = http.cookie
    val feedOutcome = try {
        http.exchange(
            method = "GET",
            url = "http://ticketsite.example/v3/v3_tiktok.php?ajax=feed",
            body = null,
            contentType = null,
            followRedirects = true,
            referer = false,
        )
        "no-throw"
    } catch (e: ApiError) {
        "threw:${e.message}"
    }
    // Any PHPSESSID set by the feed reply, or by a redirect hop, overwrites the stored cookie,
    // which makes cookie_replaced true.
    println("feed_with_anonymous_session=$feedOutcome cookie_replaced=${http.cookie != cookieBeforeFeed}")

    // Force the DNS fallback path and record whether the request got through.
    http.forceDnsFallback = true
    val viaIp = try {
        http.exchange(
            method = "GET",
            url = "http://ticketsite.example/ajax/printer.php",
            body = null,
            contentType = null,
            followRedirects = true,
            referer = false,
        )
        "status-ok"
    } catch (e: ApiError) {
        "threw:${e.message}"
    }
    // usedDnsFallback describes only the last send, because every send overwrites it.
    println("printer_via_ip=$viaIp dns_fallback=${http.usedDnsFallback}")
    println(http.report("probe"))
}

/**
 * HTTP/1.1 client of the shop site, written over a socket so that the site's Host header can be
 * sent when the connection goes to BuildConfig.SITE_IP (the DNS fallback).
 */
class SiteHttp {
    companion object {
        val BASE: String = BuildConfig.SITE_URL
        val HOST: String = BuildConfig.SITE_HOST
    }

    class Reply(val code: Int, val body: String)

    /** The PHPSESSID=… pair the site last set. */
    var cookie: String? = null
    /**
     * When true, send skips the name lookup and always connects to BuildConfig.SITE_IP.
     */
    var forceDnsFallback = false
    var usedDnsFallback = false
        private set
    /**
     * Holds "VERB path : code", or the exception's class name, for the most recent attempt; it is
     * written before an exception is rethrown.
     */
    private var last = "aucune"

    fun exchange(method: String, url: String, body: ByteArray?, contentType: String?, followRedirects: Boolean, referer: Boolean): Reply {
        var target = URL(url)
        var verb = method
        var payload = body
        // At most five redirects, each on the same site.
        repeat(6) {
            val request = "$verb ${target.path}"
            val reply = try { send(verb, target, payload, contentType, referer) } catch (e: Exception) {
                last = "$request : ${e.javaClass.simpleName}"
                throw e
            }
            last = "$request : ${reply.code}"
            val location = reply.location?.takeIf { reply.code in 300..399 }?.let { URL(target, it) }
            if (reply.code == 401 || reply.code == 403 || (location != null && location.path.contains("login", true))) {
                throw ApiError("Session expirée. Reconnecte-toi.")
            }
            // A redirect to another host, compared without case, is not followed: that 3xx reply
            // itself is returned.
            if (location == null || !followRedirects || !location.host.equals(target.host, true)) return Reply(reply.code, reply.body)
            // A 307 or 308 repeats the request; the others become a GET.
            if (reply.code != 307 && reply.code != 308) { verb = "GET"; payload = null }
            target = location
        }
        throw ApiError("Connexion impossible. Réessaie dans un instant.")
    }

    private class Raw(val code: Int, val location: String?, val body: String)

    private fun send(method: String, url: URL, body: ByteArray?, contentType: String?, referer: Boolean): Raw {
        /**
         * URL.port is -1 when the URL names no port, which falls back to 80.
         */
        val port = if (url.port > 0) url.port else 80
        /**
         * An unresolvable host yields null, which marks the fallback as used and sends the
         * connection to SITE_IP.
         */
        val address = if (forceDnsFallback) null else try { InetAddress.getByName(url.host) } catch (_: UnknownHostException) { null }
        usedDnsFallback = address == null
        Socket().use { socket ->
            socket.connect(InetSocketAddress(address ?: InetAddress.getByName(BuildConfig.SITE_IP), port), 12_000)
            socket.soTimeout = 20_000
            val head = StringBuilder("$method ${url.file.ifBlank { "/" }} HTTP/1.1\r\n")
            // The Host header keeps the URL's host name even when the socket goes to the fallback
            // IP.
            head.append("Host: ${url.host}${if (url.port > 0) ":${url.port}" else ""}\r\n")
            // Connection: close lets read take the body up to end of stream when the reply has
            // neither chunked encoding nor Content-Length.
            head.append("Accept: application/json, text/html\r\nConnection: close\r\n")
            cookie?.let { head.append("Cookie: $it\r\n") }
            if (referer) head.append("Referer: $BASE/\r\n")
            if (body != null) head.append("Content-Type: ${contentType ?: "application/octet-stream"}\r\nContent-Length: ${body.size}\r\n")
            head.append("\r\n")
            val out = socket.getOutputStream()
            out.write(head.toString().toByteArray(Charsets.UTF_8))
            body?.let { out.write(it) }
            out.flush()
            return read(socket.getInputStream().buffered())
        }
    }

    private fun read(input: InputStream): Raw {
        val status = line(input)
        // "HTTP/1.1 302 Found" splits to "302"; a missing or non-numeric code raises IOException,
        // which exchange records in last and rethrows.
        val code = status.split(' ').getOrNull(1)?.toIntOrNull() ?: throw java.io.IOException("bad status: $status")
        // Headers are read up to the blank line; line also returns "" at end of stream, so a
        // cut-off head stops here too.
        val headers = generateSequence { line(input).ifEmpty { null } }
            .map { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }.toList()
        // Only the last PHPSESSID Set-Cookie is kept, without its attributes after ';'; other
        // cookies are ignored, and a reply with none leaves cookie as it was.
        headers.filter { it.first == "set-cookie" }.map { it.second.substringBefore(';').trim() }
            .lastOrNull { it.startsWith("PHPSESSID=") }?.let { cookie = it }
        fun header(name: String) = headers.lastOrNull { it.first == name }?.second
        // readFully throws EOFException if the stream ends before size bytes arrive.
        fun exactly(size: Int) = ByteArray(size).also { DataInputStream(input).readFully(it) }
        val bytes = when {
            header("transfer-encoding")?.contains("chunked", true) == true -> ByteArrayOutputStream().also { all ->
                while (true) {
                    // A size line such as "1a;ext" gives 26; the extra line call after each chunk
                    // consumes the CRLF that follows its data.
                    val size = line(input).substringBefore(';').trim().toInt(16)
                    if (size == 0) break
                    all.write(exactly(size)); line(input)
                }
            }.toByteArray()
            // Content-Length is used only when the reply is not chunked.
            header("content-length") != null -> exactly(header("content-length")!!.toInt())
            else -> input.readBytes()
        }
        return Raw(code, header("location"), String(bytes, Charsets.UTF_8))
    }

    private fun line(input: InputStream): String {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // Reading stops at LF or end of stream; every CR byte is dropped, so CRLF and bare LF
            // lines read the same.
            if (b < 0 || b == '\n'.code) break
            if (b != '\r'.code) out.write(b)
        }
        return out.toString(Charsets.UTF_8.name())
    }

    /** What the diagnostic block shows and copies: never the cookie's value. */
    fun report(version: String): String = listOf(
        "Sousdey Mada $version",
        "Site : $BASE",
        "Repli DNS : ${if (usedDnsFallback) "oui (${BuildConfig.SITE_IP})" else "non"}",
        "Session : ${if (cookie.isNullOrBlank()) "absente" else "présente"}",
        "Dernière requête : $last",
    ).joinToString("\n")
}
