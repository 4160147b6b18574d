package com.belmedor.app

// What a generated ticket should contain.
data class TicketBody(
    val shop: String,
    val whenText: String,
    val customer: String,
    val phone: String,
    val comment: String,
    val code: String,
    val price: String,
    val qr: String,
)
