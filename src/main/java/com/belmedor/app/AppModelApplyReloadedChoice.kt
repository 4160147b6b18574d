/*
 * Applies a reloaded ticket choice only while the account still shows that shop, and falls back to
 * FR for an unsupported language.
 */
package com.belmedor.app

fun AppModel.applyReloadedChoice(shopId: String, loaded: TicketChoice) {
    if (account?.pageId == shopId) {
        choice = if (loaded.lang in ticketLangs()) loaded else loaded.copy(lang = TicketLang.FR)
    }
}
