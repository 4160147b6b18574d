package com.belmedor.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Charge le modèle d'impression, le catalogue et les lives. Hors boutique
 * propre, le modèle par défaut et un catalogue vide sont utilisés.
 */
internal suspend fun AppModel.refreshHome(ownShop: Boolean, acc: Account){
    val tpl = if(!ownShop){
        defaultTemplate(acc.name)
    }else{
        try{
            val t = api.printer()
            // A blank shop name from the server becomes the account name.
            if(t.shopName.isBlank()) t.copy(shopName = acc.name) else t
        }catch(e: Exception){
            defaultTemplate(acc.name)
        }
    }
    val catalog = if(!ownShop){
        emptyList()
    }else{
        try{
            api.products()
        }catch(e: Exception){
            emptyList()
        }
    }
    // A failed feed is reported but still yields an empty list, so the home state is applied and
    // busy clears.
    val feed = try{
        api.lives(acc.pageId, acc.token)
    }catch(e: Exception){
        withContext(Dispatchers.Main){
            showFeedError(e)
        }
        emptyList()
    }
    withContext(Dispatchers.Main){
        applyHomeState(tpl, catalog, feed)
    }
}
