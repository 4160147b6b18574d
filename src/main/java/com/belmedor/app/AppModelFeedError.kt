/*
 * Passes a lives-loading exception from refreshHome straight to showError.
 */
package com.belmedor.app

internal suspend fun AppModel.showFeedError(e: Exception){
    showError(e)
}
