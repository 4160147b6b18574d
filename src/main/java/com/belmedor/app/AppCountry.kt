/*
 * Picks French or Malagasy text, formats Ariary prices, lists the ticket languages and decides
 * which screens the feature flags allow.
 */
package com.belmedor.app

fun tx(lang: String, fr: String, mg: String): String = if (lang == "mg") mg else fr

/** Ariary: no decimals, digits grouped by three with spaces, followed by " Ar" */
fun formatShopPrice(amount: Double): String {
    val rounded = kotlin.math.round(amount).toLong()
    val abs = kotlin.math.abs(rounded).toString()
    // Reversing before chunking groups the digits from the right: 1234567 becomes 1 234 567.
    val groups = abs.reversed().chunked(3).joinToString(" ").reversed()
    val sign = if (rounded < 0) "-" else ""
    return sign + groups + " Ar"
}

fun ticketLangs(): List<TicketLang> = listOf(TicketLang.FR, TicketLang.MG)

fun FeatureFlags.allows(screen: Screen): Boolean = when (screen) {
    Screen.TikTok -> tiktok
    Screen.Products -> products
    Screen.Orders, Screen.Live -> facebook
    Screen.Ticket -> tickets
    Screen.Printer -> xprinter
    else -> true
}
