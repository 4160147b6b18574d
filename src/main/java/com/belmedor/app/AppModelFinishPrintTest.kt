/*
 * Ends a print test by clearing printing, and sets an error when no bytes came back.
 */
package com.belmedor.app

fun AppModel.finishPrintTest(bytes: ByteArray?) {
    printing = false
    if (bytes == null) error = "Essai impossible."
}
