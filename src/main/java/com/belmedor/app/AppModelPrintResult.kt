/*
 * Ends a print by clearing printing and setting notice from the result.
 */
package com.belmedor.app

internal suspend fun AppModel.finishPrint(r: PrintResult, quiet: Boolean, c: LiveComment){
    printing = false
    notice = when {
        r.ok -> if(quiet) "Impression auto : ${c.name}" else "Ticket envoyé."
        else -> r.detail.ifBlank{ "Impression impossible." }
    }
}
