/*
 * Saves and restores a TicketChoice for each shop by flattening it into the shared ticket
 * DataStore, one key per field, named "<prefix>.<field>". read and write build the same prefix the
 * same way, so a choice written for a shop is read back under the same keys. Fields never written
 * fall back to defaults on read.
 */
package com.belmedor.app

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/** Sauvegarde par boutique (préfixe de clé = l'id boutique). */
class TicketPrefsStore(private val context: Context) {

    suspend fun read(shopId: String): TicketChoice {
        // first() takes a single snapshot of the stored preferences, and this call does not wait
        // for later edits.
        val p = context.ticketDataStore.data.first()
        // Blank or whitespace-only ids all share the "default" prefix, so " " and "" both read
        // "default.lang".
        val k = shopId.ifBlank { "default" }
        fun s(name: String, def: String) = p[stringPreferencesKey("$k.$name")] ?: def
        // Every visibility flag defaults to true when its key is absent.
        fun b(name: String, def: Boolean = true) = p[booleanPreferencesKey("$k.$name")] ?: def
        return TicketChoice(
            design = TicketDesign.entries.firstOrNull { it.name == s("design", TicketDesign.CLASSIQUE.name) }
                ?: TicketDesign.CLASSIQUE,
            lang = TicketLang.entries.firstOrNull { it.name == s("lang", TicketLang.FR.name) }
                ?: TicketLang.FR,
            showShop = b("shop"),
            showDate = b("date"),
            showCustomer = b("customer"),
            showComment = b("comment"),
            showCode = b("code"),
            showPrice = b("price"),
            showPhone = b("phone"),
            footer = s("footer", ""),
        )
    }

    suspend fun write(shopId: String, choice: TicketChoice) {
        val k = shopId.ifBlank { "default" }
        // All ten keys are set inside one edit transaction, so a read sees either the whole old
        // choice or the whole new one.
        context.ticketDataStore.edit { e ->
            e[stringPreferencesKey("$k.design")] = choice.design.name
            e[stringPreferencesKey("$k.lang")] = choice.lang.name
            e[booleanPreferencesKey("$k.shop")] = choice.showShop
            e[booleanPreferencesKey("$k.date")] = choice.showDate
            e[booleanPreferencesKey("$k.customer")] = choice.showCustomer
            e[booleanPreferencesKey("$k.comment")] = choice.showComment
            e[booleanPreferencesKey("$k.code")] = choice.showCode
            e[booleanPreferencesKey("$k.price")] = choice.showPrice
            e[booleanPreferencesKey("$k.phone")] = choice.showPhone
            e[stringPreferencesKey("$k.footer")] = choice.footer
        }
    }
}
