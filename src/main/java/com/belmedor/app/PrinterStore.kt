/*
 * Keeps the printer choice in a private SharedPreferences file and reads it afresh on each get, so
 * any PrinterStore on the same Context sees what another one set. Setters save with apply().
 * Unsaved, the choice is Wi-Fi, an empty host and MAC, and port 9100.
 */
package com.belmedor.app

import android.content.Context

/** Réglages de l'imprimante (Wi-Fi ou Bluetooth), partagés par l'écran et l'envoi. */
class PrinterStore(context: Context) {
    private val prefs = context.getSharedPreferences("sousdey_printer", Context.MODE_PRIVATE)

    var wifi: Boolean
        get() = prefs.getBoolean("wifi", true)
        set(value) { prefs.edit().putBoolean("wifi", value).apply() }
    var host: String
        get() = prefs.getString("host", "") ?: ""
        set(value) { prefs.edit().putString("host", value).apply() }
    var port: Int
        get() = prefs.getInt("port", 9100)
        set(value) { prefs.edit().putInt("port", value).apply() }
    var btMac: String
        get() = prefs.getString("bt_mac", "") ?: ""
        set(value) { prefs.edit().putString("bt_mac", value).apply() }
}
