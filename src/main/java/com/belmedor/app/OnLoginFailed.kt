/*
 * Ends the busy state after a failed login and shows the error.
 */
package com.belmedor.app

internal fun AppModel.onLoginFailed(e: Exception) { busy = false; showError(e) }
