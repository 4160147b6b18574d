/*
 * Turns a ticket choice and body into printer bytes. draw lays out the ticket with composeTicket,
 * measuring text with the bundled Battambang fonts. It then replays the resulting draw operations
 * onto a white ARGB bitmap through a TicketSurface. render copies that bitmap's pixels, recycles
 * it and hands them to toEscPos, which thresholds them into 1-bit raster bands framed by reset,
 * feed and cut commands. The same two typefaces serve both measuring and painting, so the measured
 * widths match the drawn text.
 */
package com.belmedor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/**
 * Dessine le ticket composé sur un Bitmap Android (Canvas), puis le convertit
 * en GS v 0 (image raster ESC/POS).
 */
object TicketRaster {

    /** Rend le ticket en octets ESC/POS prêts à envoyer (image + coupe). */
    fun render(
        context: Context,
        choice: TicketChoice,
        body: TicketBody,
        widthDots: Int,
    ): ByteArray {
        val bmp = draw(context, choice, body, widthDots)
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        // Fills px row by row with stride w, which is the y * width + x layout toEscPos indexes.
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        // The pixels are already copied, so the bitmap's memory can be released before encoding.
        bmp.recycle()
        return toEscPos(px, w, h)
    }

    /** Dessin du ticket sur un bitmap. */
    fun draw(
        context: Context,
        choice: TicketChoice,
        body: TicketBody,
        widthDots: Int,
    ): Bitmap {
        // Both typefaces are loaded from assets on each call.
        val reg = Typeface.createFromAsset(context.assets, "fonts/Battambang-Regular.ttf")
        val bold = Typeface.createFromAsset(context.assets, "fonts/Battambang-Bold.ttf")
        // 80 mm (576 points) à partir de 500 points, sinon 58 mm (384 points).
        val mw = if (widthDots >= 500) 576 else 384

        // Mesure avec une Paint de sonde, puis trace sur le bitmap.
        val measurer = Paint(Paint.ANTI_ALIAS_FLAG)
        // composeTicket receives a measuring function (text, size, bold) to width and returns a
        // layout whose size sets the bitmap and whose paint replays the draw operations.
        val layout = composeTicket(choice, body, mw) { text, size, isBold ->
            measurer.typeface = if (isBold) bold else reg
            measurer.textSize = size
            measurer.measureText(text)
        }

        val bmp = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // White background: untouched pixels stay above the luma threshold in toEscPos and print
        // blank.
        canvas.drawColor(Color.WHITE)
        // One Paint is shared by all four callbacks, so each one sets the style and colour it
        // relies on before drawing.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        layout.paint(object : TicketSurface {
            override fun text(op: DrawOp.Text) {
                p.style = Paint.Style.FILL
                p.color = if (op.white) Color.WHITE else Color.BLACK
                p.textSize = op.size
                p.typeface = if (op.bold) bold else reg
                p.textAlign = when (op.align) {
                    TicketAlign.CENTER -> Paint.Align.CENTER
                    TicketAlign.RIGHT -> Paint.Align.RIGHT
                    TicketAlign.LEFT -> Paint.Align.LEFT
                }
                // With CENTER or RIGHT, op.x is the centre or the right edge of the text, not its
                // left edge.
                canvas.drawText(op.text, op.x, op.baseline, p)
            }

            override fun rule(op: DrawOp.Rule) {
                p.style = Paint.Style.STROKE
                p.strokeWidth = op.thick
                p.color = Color.BLACK
                canvas.drawLine(op.x1, op.y, op.x2, op.y, p)
            }

            override fun fill(op: DrawOp.Fill) {
                p.style = Paint.Style.FILL
                p.color = Color.BLACK
                canvas.drawRect(op.left, op.top, op.right, op.bottom, p)
            }

            override fun qr(op: DrawOp.Qr) {
                p.style = Paint.Style.FILL
                p.color = Color.BLACK
                // modules is a row-major n×n grid. Each dark cell becomes a filled square of
                // op.module pixels, so n=21 with module=4 draws an 84-pixel square whose top-left
                // is (op.x, op.y).
                for (y in 0 until op.n) for (x in 0 until op.n) {
                    if (op.modules[y * op.n + x]) {
                        val left = op.x + x * op.module
                        val top = op.y + y * op.module
                        canvas.drawRect(
                            left, top,
                            left + op.module, top + op.module, p,
                        )
                    }
                }
            }
        })
        return bmp
    }

    /**
     * Bitmap ARGB → GS v 0 en bandes de 128 lignes (900 lignes au plus), puis
     * avance + coupe. Noir si la luminance < 160.
     */
    fun toEscPos(pixels: IntArray, width: Int, height: Int): ByteArray {
        // Bytes per raster row, rounded up: width 384 gives 48, and width 385 gives 49, with the
        // unused low bits of the last byte left 0.
        val xb = (width + 7) / 8
        val band = 128
        // Rows past 900 are never encoded, so a taller bitmap loses its bottom.
        val rowsTotal = height.coerceAtMost(900)
        // Initial capacity is 2 reset bytes, 8 header bytes per band, the raster bytes and 6
        // trailer bytes.
        val out = java.io.ByteArrayOutputStream(
            2 + ((rowsTotal + band - 1) / band) * 8 + xb * rowsTotal + 6,
        )
        out.write(byteArrayOf(0x1B, 0x40)) // reset

        var y0 = 0
        while (y0 < rowsTotal) {
            // The last band takes the remainder: 300 rows give bands of 128, 128 and 44.
            val bh = minOf(band, rowsTotal - y0)
            // GS v 0 in normal mode, followed by little-endian width in bytes and height in dots.
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
            out.write(xb and 0xFF)
            out.write((xb shr 8) and 0xFF)
            out.write(bh and 0xFF)
            out.write((bh shr 8) and 0xFF)
            for (y in 0 until bh) {
                for (xbi in 0 until xb) {
                    var byte = 0
                    // The leftmost pixel goes in the high bit, so bit 0 sets 0x80 and bit 7 sets
                    // 0x01.
                    for (bit in 0 until 8) {
                        val x = xbi * 8 + bit
                        if (x < width) {
                            val c = pixels[(y0 + y) * width + x]
                            val a = (c ushr 24) and 0xFF
                            // Weighted luma (0.299, 0.587, 0.114): pure red gives about 76 and
                            // prints black, while light grey 200 stays white.
                            val luma = 0.299 * ((c ushr 16) and 0xFF) +
                                0.587 * ((c ushr 8) and 0xFF) +
                                0.114 * (c and 0xFF)
                            // Alpha : sinon un pixel transparent compterait comme noir.
                            if (a > 128 && luma < 160) byte = byte or (0x80 shr bit)
                        }
                    }
                    out.write(byte)
                }
            }
            // Stepping by the full band height is enough, because only the last band is shorter
            // and the loop ends after it.
            y0 += band
        }
        out.write(byteArrayOf(0x1B, 0x64, 0x04)) // avance 4 lignes
        out.write(byteArrayOf(0x1D, 0x56, 0x01)) // coupe partielle
        return out.toByteArray()
    }
}
