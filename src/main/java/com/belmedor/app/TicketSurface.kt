package com.belmedor.app

/** Surface de dessin d'un ticket : un tracé par type de [DrawOp]. */
interface TicketSurface {
    /**
     * One method per DrawOp kind, so every implementation must handle all four.
     */
    fun text(op: DrawOp.Text)
    fun rule(op: DrawOp.Rule)
    fun fill(op: DrawOp.Fill)
    fun qr(op: DrawOp.Qr)
}
