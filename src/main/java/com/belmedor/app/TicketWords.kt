/*
 * Holds the localized labels and thanks line that a ticket prints.
 */
package com.belmedor.app

data class TicketWords(
    val customer: String,
    val phone: String,
    val code: String,
    val price: String,
    val thanks: String
)
