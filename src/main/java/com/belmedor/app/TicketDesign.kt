package com.belmedor.app

// Ticket layouts, with their display labels.
enum class TicketDesign(val label: String) {
    /**
     * CLASSIQUE is the default design in TicketChoice.
     */
    CLASSIQUE("Classique"),
    COMPACT("Compact"),
    GROS_CODE("Gros code"),
    MODERNE("Moderne"),
}
