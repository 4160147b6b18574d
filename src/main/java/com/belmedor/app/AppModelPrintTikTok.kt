/*
 * Turns a comment into a ticket by building the product and amount text, rendering a raster page
 * and sending it through sender, then hands the result to finishTikTokPrint on the main
 * dispatcher.
 */
package com.belmedor.app

import android.app.Application
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppModel.printTikTok(c: TtComment, acc: Account, quiet: Boolean){
    // Example: sku A1, size M and qty 2 give "A1 M x2"; a qty of 1 omits the count.
    val produit = buildString {
        append(c.sku)
        if(c.size.isNotBlank()){
            append(" ")
            append(c.size)
        }
        if(c.qty > 1){
            append(" x")
            append(c.qty)
        }
    }.trim()
    val encaissement = when {
        // A qty below 1 counts as 1, so price 4.5 with qty 0 gives "4.50$".
        c.price > 0.0 -> "%.2f$".format(Locale.US, c.price * c.qty.coerceAtLeast(1))
        else -> ""
    }
    val boutique = template.shopName.ifBlank{ acc.name }
    val contenu = ticketBody(
        boutique,
        c.name.ifBlank{ c.handle },
        c.phone,
        c.text,
        produit,
        encaissement
    )
    val page = try{
        TicketRaster.render(getApplication<Application>(), choice, contenu, template.width)
    }catch(_: Exception){
        null
    }
    // A ticket that fails to render is not sent; finishTikTokPrint shows "Impression impossible.".
    val r = if(page == null) PrintResult(false) else sender.send(page)
    withContext(Dispatchers.Main){
        finishTikTokPrint(r, quiet, c)
    }
}
