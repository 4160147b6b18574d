/*
 * Hands a plain-text test result to finishTest with the text-test success message.
 */
package com.belmedor.app

fun AppModel.showPlainTestResult(result: PrintResult) {
    finishTest(result, "Essai texte envoyé.")
}
