package com.belmedor.app

/** Première ouverture du suivi TikTok : règles et état initial, sans impression des commentaires présents. */
internal fun AppModel.onTikTokOpened(rules: String, first: TikTokFeed) {
    ttRules = rules
    // Clears earlier errors; the comments already in the first feed never auto-print.
    error = null
    applyTikTok(first, allowAuto = false)
}
