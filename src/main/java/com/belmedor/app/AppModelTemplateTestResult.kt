/*
 * Delegates to finishTest with the template-test success message.
 */
package com.belmedor.app

internal suspend fun AppModel.finishTemplateTestResult(r: PrintResult){
    finishTest(r, "Essai du modèle envoyé.")
}
