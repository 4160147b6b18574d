package com.belmedor.app

// A rendered ticket: its size and the draw operations that produce it.
data class TicketPicture(val width: Int, val height: Int, val ops: List<DrawOp>)
