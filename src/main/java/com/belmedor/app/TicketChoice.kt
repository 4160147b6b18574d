package com.belmedor.app

// Options chosen for a generated ticket.
data class TicketChoice(
    val design: TicketDesign = TicketDesign.CLASSIQUE,
    val lang: TicketLang = TicketLang.FR,
    // Which optional lines to keep.
    val showShop: Boolean = true,
    val showDate: Boolean = true,
    val showCustomer: Boolean = true,
    val showComment: Boolean = true,
    val showCode: Boolean = true,
    val showPrice: Boolean = true,
    val showPhone: Boolean = true,
    val footer: String = "",
)
