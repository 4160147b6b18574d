package com.belmedor.app

/** Session ouverte : route selon le statut, puis charge les données. */
internal fun AppModel.onLoggedIn(acc: Account) {
    account = acc
    // Stored as the own page, which restoreSession compares against the saved pageId.
    ownPageId = acc.pageId
    screen = if (SousdeyApi.isAdmin(acc.status)) Screen.Shops else Screen.Home
    busy = false
    if (screen == Screen.Home) refreshHome() else searchShops("")
    reloadChoice(acc.pageId)
    loadFlags()
}
