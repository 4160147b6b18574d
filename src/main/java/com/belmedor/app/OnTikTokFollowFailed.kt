/*
 * Ends the busy state when following a TikTok account fails, showing why.
 */
package com.belmedor.app

internal fun AppModel.onTikTokFollowFailed(e: Exception) { busy = false; showError(e) }
