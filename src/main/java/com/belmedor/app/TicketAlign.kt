package com.belmedor.app

// Justification for a ticket row.
enum class TicketAlign { LEFT, CENTER, RIGHT }
