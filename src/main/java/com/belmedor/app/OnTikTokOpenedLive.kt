package com.belmedor.app

/** Mise à jour du suivi TikTok en repartant de zéro pour les commentaires. */
internal fun AppModel.onTikTokOpenedLive(feed: TikTokFeed) { error = null; applyTikTok(feed, resetComments = true) }
