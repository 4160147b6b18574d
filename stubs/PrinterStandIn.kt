// Stand-in of an ESC/POS network printer (TCP, port 9100 of this machine): not a printer, it keeps
// the bytes of each job it receives (target/printer/job-N.bin) and writes the GS v 0 raster of a
// job as a PNG beside them (job-N.png), so that a person can look at the printed ticket.
package stubs

import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlin.concurrent.thread

object PrinterStandIn {
    val jobs: MutableList<ByteArray> = java.util.Collections.synchronizedList(ArrayList())
    private val dir = File("target/printer")

    fun start(port: Int = 9100) {
        val server = ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"))
        dir.mkdirs()
        thread(isDaemon = true, name = "printer-stand-in") {
            while (true) server.accept().use { socket ->
                val job = socket.getInputStream().readBytes()
                jobs += job
                File(dir, "job-${jobs.size}.bin").writeBytes(job)
                raster(job)?.let { ImageIO.write(it, "png", File(dir, "job-${jobs.size}.png")) }
            }
        }
    }

    /** The GS v 0 bands of a job, one under the other; null when the job holds none. */
    fun raster(job: ByteArray): BufferedImage? {
        val bands = ArrayList<Triple<Int, Int, Int>>() // bytes per row, rows, offset of the data
        var i = 0
        while (i + 8 <= job.size) {
            if (job[i] == 0x1D.toByte() && job[i + 1] == 0x76.toByte() && job[i + 2] == 0x30.toByte()) {
                val xb = (job[i + 4].toInt() and 0xFF) or ((job[i + 5].toInt() and 0xFF) shl 8)
                val rows = (job[i + 6].toInt() and 0xFF) or ((job[i + 7].toInt() and 0xFF) shl 8)
                bands += Triple(xb, rows, i + 8)
                i += 8 + xb * rows
            } else i++
        }
        if (bands.isEmpty()) return null
        val image = BufferedImage(bands.maxOf { it.first } * 8, bands.sumOf { it.second }, BufferedImage.TYPE_INT_RGB)
        var top = 0
        for ((xb, rows, at) in bands) {
            for (y in 0 until rows) for (x in 0 until xb * 8) {
                val on = (job[at + y * xb + x / 8].toInt() shr (7 - x % 8)) and 1 == 1
                image.setRGB(x, top + y, if (on) 0x000000 else 0xFFFFFF)
            }
            top += rows
        }
        return image
    }
}
