/*
 * Tests the ticket layout and raster code without Android drawing. composeTicket turns a
 * TicketChoice and a TicketBody into drawing ops and a height for a 576-dot width. wrapTicket
 * breaks text into lines, and TicketRaster.toEscPos turns ARGB pixels into ESC/POS bytes. measure
 * is a fake text width, half the font size per character, so positions, heights and wraps can be
 * worked out by hand.
 */
package com.belmedor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TicketTest {
    private val body = TicketBody("Boutique Lova", "16/12/2026 20:00", "Rasoa", "0341234567", "RB12 pour moi", "RB12", "25 000 Ar", "0341234567")
    /**
     * At size 10, "un deux" measures 7 × 5 = 35, which fits in 40, while "un deux trois" measures
     * 65.
     */
    private val measure: (String, Float, Boolean) -> Float = { text, size, _ -> text.length * size / 2 }
    private fun compose(choice: TicketChoice = TicketChoice(), b: TicketBody = body) = composeTicket(choice, b, 576, measure)
    private fun texts(picture: TicketPicture) = picture.ops.filterIsInstance<DrawOp.Text>().map { it.text }

    @Test fun eachDesign() {
        val classic = compose()
        // The classic design draws the shop name first, centred at 288 (half of 576), size 40,
        // bold.
        assertEquals(DrawOp.Text("Boutique Lova", 288f, 52f, 40f, true, TicketAlign.CENTER, false), classic.ops.first())
        assertEquals("Merci !", texts(classic).last())
        val modern = compose(TicketChoice(design = TicketDesign.MODERNE))
        // Moderne starts with a filled band 72 dots high across the full width, and draws the name
        // over it.
        assertEquals(DrawOp.Fill(0f, 0f, 576f, 72f), modern.ops[0])
        assertEquals(DrawOp.Text("Boutique Lova", 288f, 46f, 32f, true, TicketAlign.CENTER, true), modern.ops[1])
        assertEquals(1, modern.ops.count { it is DrawOp.Qr })
        // An empty qr text leaves out the QR op.
        assertEquals(0, compose(TicketChoice(design = TicketDesign.MODERNE), body.copy(qr = "")).ops.count { it is DrawOp.Qr })
        // In Compact, only the code and the price use size 24.
        assertEquals(listOf("RB12", "25 000 Ar"), compose(TicketChoice(design = TicketDesign.COMPACT)).ops.filterIsInstance<DrawOp.Text>().filter { it.size == 24f }.map { it.text })
        val big = compose(TicketChoice(design = TicketDesign.GROS_CODE)).ops.filterIsInstance<DrawOp.Text>().maxBy { it.size }
        assertEquals("RB12" to 76f, big.text to big.size)
    }

    @Test fun hiddenLinesTakeNoRoom() {
        val all = compose()
        val noDate = compose(TicketChoice(showDate = false))
        assertEquals(texts(all) - "16/12/2026 20:00", texts(noDate))
        // Hiding the date removes one 26-size line: 26 × 1.4 = 36.4, taken as 36 dots.
        assertEquals(all.height - (26f * 1.4f).toInt(), noDate.height)
        // A blank comment removes 14 dots plus 28 × 1.4 = 39.2, taken as 39: 53 dots in all.
        assertEquals(all.height, compose(b = body.copy(comment = "   ")).height + (14 + (28f * 1.4f).toInt()))
    }

    @Test fun theFooterReplacesTheThanksUnlessBlank() {
        assertEquals("À bientôt", texts(compose(TicketChoice(footer = " À bientôt "))).last())
        assertEquals("Misaotra!", texts(compose(TicketChoice(lang = TicketLang.MG, footer = "  "))).last())
    }

    @Test fun longCommentsWrapAtWordsAndStopAtEightLines() {
        assertEquals(listOf("un deux", "trois"), wrapTicket("un deux trois", 10f, false, 40f, measure))
        // A word wider than the line is cut: 8 characters × 5 = 40 fit, and the rest goes on the
        // next line.
        assertEquals(listOf("abcdefgh", "ij"), wrapTicket("abcdefghij", 10f, false, 40f, measure))
        // Forty words, a blank line, then "fin": the output stops at 8 lines, before fin.
        val lines = wrapTicket(List(40) { "mot" }.joinToString(" ") + "\n\nfin", 10f, false, 40f, measure)
        assertEquals(8, lines.size)
        assertTrue(lines.none { it.contains("fin") })
    }

    @Test fun escPosBandsHeadersAndTheRowCap() {
        // A width of 577 needs 73 bytes per row, the last byte holding one dot. The 300 rows go in
        // bands of at most 128 (128, 128, 44), each band after ESC @ with a GS v 0 header giving
        // 73 and the band's row count.
        val out = TicketRaster.toEscPos(IntArray(577 * 300) { -1 }, 577, 300)
        assertEquals(listOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 73, 0, 128, 0), out.take(10).map { it.toInt() and 0xFF })
        // 2 init bytes, 3 band headers of 8 bytes, 73 × 300 image bytes and 6 closing bytes.
        assertEquals(2 + 3 * 8 + 73 * 300 + 6, out.size)
        assertEquals(listOf(0x1D, 0x76, 0x30, 0, 73, 0, 44, 0), out.drop(2 + 2 * (8 + 73 * 128)).take(8).map { it.toInt() })
        // ESC d 4 feeds four lines, then GS V 1 cuts the paper.
        assertEquals(listOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01), out.takeLast(6).map { it.toInt() })
        // 1000 rows are capped at 900, which need 8 bands: 2 + 64 + 900 + 6 bytes.
        assertEquals(2 + 8 * 8 + 1 * 900 + 6, TicketRaster.toEscPos(IntArray(8 * 1000), 8, 1000).size)
    }

    @Test fun escPosBlackIsDarkAndOpaque() {
        val pixels = intArrayOf(0xFF808080.toInt(), 0xFFC8C8C8.toInt(), 0x00000000, 0xFF000000.toInt(), 0x80000000.toInt(), 0x81000000.toInt(), -1, -1)
        // Byte 10 is the first image byte. From the top bit: grey 0x80 prints (1), 0xC8 doesn't,
        // transparent doesn't, opaque black does, alpha 0x80 doesn't, alpha 0x81 does, and the two
        // whites don't: 10010100.
        assertEquals(0b10010100, TicketRaster.toEscPos(pixels, 8, 1)[10].toInt() and 0xFF)
    }
}
