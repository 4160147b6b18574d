package com.belmedor.app

/**
 * Failures opening TikTok go through the shared error display.
 */
internal suspend fun AppModel.showOpenTikTokError(e: Exception){
    showError(e)
}
