/*
 * Ticket drawing steps held as plain data, with one subclass for each kind: text, QR, rule or
 * filled rectangle.
 */
package com.belmedor.app

// Commande de dessin du ticket (pure donnée, sans dépendance plateforme).
sealed class DrawOp {
    data class Text(
        val text: String,
        val x: Float,
        val baseline: Float,
        val size: Float,
        val bold: Boolean,
        val align: TicketAlign,
        val white: Boolean,
    ) : DrawOp()
    /**
     * Data-class equality compares modules by array identity, not by content.
     */
    data class Qr(val modules: BooleanArray, val n: Int, val x: Float, val y: Float, val module: Float) : DrawOp()
    data class Rule(val x1: Float, val x2: Float, val y: Float, val thick: Float) : DrawOp()
    data class Fill(val left: Float, val top: Float, val right: Float, val bottom: Float) : DrawOp()
}
