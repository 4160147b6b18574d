/*
 * Settles the startup token check: a dead session clears the account and returns to Login, while a
 * live one routes by status and reloads data.
 */
package com.belmedor.app

/** Vérification du token au démarrage : reconnecte ou repasse au login. */
internal fun AppModel.restoreSession(alive: Boolean, saved: Account) {
    busy = false
    if (!alive) { api.logout(); account = null; screen = Screen.Login; error = "Session expirée. Reconnecte-toi." }
    else {
        val admin = SousdeyApi.isAdmin(saved.status)
        // An admin gets Shops only when the saved pageId equals ownPageId; otherwise Home is
        // shown.
        screen = if (admin && saved.pageId == ownPageId) Screen.Shops else Screen.Home
        if (screen == Screen.Home) refreshHome() else searchShops("")
        reloadChoice(saved.pageId)
        loadFlags()
    }
}
