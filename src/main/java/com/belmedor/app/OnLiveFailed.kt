/*
 * Reports a failed live-comment load through showError, leaving busy unchanged.
 */
package com.belmedor.app

internal fun AppModel.onLiveFailed(e: Exception) { showError(e) }
