/*
 * Ends the busy state after a failed order load and shows it.
 */
package com.belmedor.app

internal fun AppModel.onOrdersFailed(e: Exception) { busy = false; showError(e) }
