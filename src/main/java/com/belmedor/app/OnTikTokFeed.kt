package com.belmedor.app

/** Mise à jour du suivi TikTok : les nouveaux commentaires peuvent s'imprimer automatiquement. */
internal fun AppModel.onTikTokFeed(feed: TikTokFeed) { error = null; applyTikTok(feed, allowAuto = true) }
