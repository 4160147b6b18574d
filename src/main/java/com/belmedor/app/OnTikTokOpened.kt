package com.belmedor.app

/** Première ouverture du suivi TikTok : règles et état initial, commentaires conservés. */
internal fun AppModel.onTikTokOpened(rules: String, first: TikTokFeed) {
    ttRules = rules
    // Clears earlier errors; comments already shown are kept.
    error = null
    applyTikTok(first, resetComments = false)
}
