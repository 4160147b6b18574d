/*
 * Reports a failed TikTok opening through showError; busy is not reset here.
 */
package com.belmedor.app

internal fun AppModel.onTikTokOpenFailed(e: Exception) { showError(e) }
