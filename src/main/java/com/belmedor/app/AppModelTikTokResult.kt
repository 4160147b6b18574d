package com.belmedor.app

/**
 * Dernière étape du ticket : bascule de l'interface puis affichage de l'issue.
 */
internal suspend fun AppModel.finishTikTokPrint(r: PrintResult, quiet: Boolean, c: TtComment){
    printing = false
    notice = when {
        r.ok -> {
            // Quiet notices show the handle when the display name is blank.
            if(quiet){
                "Impression auto : ${c.name.ifBlank{ c.handle }}"
            }else{
                "Ticket envoyé."
            }
        }
        else -> r.detail.ifBlank{ "Impression impossible." }
    }
}
