// Starts the stand-ins of stubs/ (shop site, Facebook Graph, printer) in this JVM. With a class
// name as argument, runs that class's main() against them and stops (the site probe); without,
// serves until stopped.
package stubs

import java.io.File
import java.net.BindException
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
