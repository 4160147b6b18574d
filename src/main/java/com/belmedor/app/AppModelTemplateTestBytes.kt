/*
 * Clears printing and sets an error only when no bytes arrived.
 */
package com.belmedor.app

internal suspend fun AppModel.finishTemplateTestBytes(bytes: ByteArray?){
    printing = false
    if(bytes == null){
        error = "Essai impossible."
    }
}
