package com.belmedor.app

import java.net.HttpURLConnection
import java.net.URL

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
    val conn = (URL("http://ticketsite.example/ajax/login.php").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        // Redirects stay off so the status and Set-Cookie read below belong to login.php itself,
        // not to a redirect target.
        instanceFollowRedirects = false
    }
    conn.outputStream.use {
        it.write("""{"submit":{"username":"diagnostic","password":"diagnostic"}}""".toByteArray())
    }
    val status = conn.responseCode
    // Header names are lowercased because HTTP treats them case-insensitively; filterNotNull drops
    // the null key HttpURLConnection uses for the status line.
    val cookies = conn.headerFields.keys.filterNotNull().map { it.lowercase() }
    println("urlconnection_status=$status set_cookie_visible=${"set-cookie" in cookies} host_header_api=manual")
    conn.disconnect()
}

fun probeSiteHttp() {
    val http = SiteHttp()
    val loginBody = """{"submit":{"username":"diagnostic","password":"diagnostic"}}"""
        .toByteArray(Charsets.UTF_8)
    val loginResponse = http.exchange(
        method = "POST",
        url = "http://ticketsite.example/ajax/login.php",
        body = loginBody,
        contentType = "application/json; charset=utf-8",
        followRedirects = false,
        referer = false,
    )
    // This only checks that the body contains the quoted key "login"; the JSON is not parsed.
    val loginJsonOk = loginResponse.body.contains("\"login\"")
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
    // A different cookie means the feed response set a new session instead of keeping the
    // anonymous one.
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
    println("printer_via_ip=$viaIp dns_fallback=${http.usedDnsFallback}")
    println(http.report("probe"))
}
