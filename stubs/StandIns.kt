// Starts the stand-ins of stubs/ (shop site, Facebook Graph, printer) in this JVM. With a class
// name as argument, runs that class's main() against them and stops (the site probe); without,
// serves until stopped. Also holds the HTTP helpers that the site and Graph stand-ins share.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.BindException
import java.net.URLDecoder
import org.json.JSONObject

object StandIns {
    private var started = false

    /** Starts each stand-in once; one whose port is taken is taken to be running already. */
    @Synchronized fun start() {
        if (started) return
        started = true
        val seed = JSONObject(File("stubs/seed.json").readText())
        listOf({ ShopSite.start(seed) }, { GraphStandIn.start(seed) }, { PrinterStandIn.start() }).forEach {
            try { it() } catch (e: BindException) { println("stand-in: port taken, already running? ${e.message}") }
        }
    }
}

fun main(args: Array<String>) {
    StandIns.start()
    if (args.isEmpty()) { println("Stand-ins on 80 (site), 443 (Graph), 9100 (printer)."); Thread.currentThread().join(); return }
    Class.forName(args[0]).getMethod("main").invoke(null)
    System.exit(0)
}

/** The fields of a query string or of a form body. */
fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

/** Answers an exchange of the site or Graph stand-in. */
fun send(x: HttpExchange, code: Int, body: Any, type: String = "application/json") {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    x.responseHeaders.add("Content-Type", "$type; charset=utf-8")
    x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    x.responseBody.use { it.write(bytes) }
}
