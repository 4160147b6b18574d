package com.belmedor.app

/** Résultat du suivi d'un compte TikTok : message selon l'état du direct. */
internal fun AppModel.onTikTokFollowed(feed: TikTokFeed, name: String) {
    busy = false
    // The feed's comments are only marked as seen, never auto-printed; the message depends on the live state.
    applyTikTok(feed, allowAuto = false)
    // Any unlisted state counts as followed but waiting for the live.
    when (feed.state) {
        "offline" -> error = "Ce compte TikTok n'est pas en direct."
        "live" -> notice = "TikTok @$name est en direct."
        "ended" -> error = "Ce compte TikTok n'est pas en direct."
        "error" -> error = "Ce @ TikTok est introuvable ou n'est pas en direct."
        else -> notice = "TikTok @$name suivi. En attente du direct."
    }
}
