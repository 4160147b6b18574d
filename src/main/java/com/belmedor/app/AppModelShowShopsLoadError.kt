/*
 * Ends a failed shop load by clearing busy and setting the load error message.
 */
package com.belmedor.app

fun AppModel.showShopsLoadError() {
    busy = false
    error = "Impossible de charger les boutiques."
}
