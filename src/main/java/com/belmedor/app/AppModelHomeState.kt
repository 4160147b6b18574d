package com.belmedor.app

/**
 * Diffuse les résultats rassemblés hors thread principal.
 */
internal suspend fun AppModel.applyHomeState(
    tpl: PrinterTemplate,
    catalog: List<Product>,
    feed: List<LiveVideo>
){
    // Called on Main by refreshHome. busy clears only after the new data is set.
    template = tpl
    products = catalog
    lives = feed
    busy = false
}
