package com.belmedor.app

/**
 * A failed poll of the TikTok feed goes through the shared error display.
 */
internal suspend fun AppModel.onTikTokPollFailed(e: Exception){
    showError(e)
}
