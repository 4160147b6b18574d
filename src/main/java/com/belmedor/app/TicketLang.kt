package com.belmedor.app

// Ticket language, with its display label.
enum class TicketLang(val label: String) {
    /**
     * Each label names the language in that language; FR is the TicketChoice default.
     */
    FR("Français"),
    EN("English"),
    KM("ខ្មែរ"),
    MG("Malagasy"),
}
