/*
 * Hands a ticket test result to finishTest with the ticket-test success message.
 */
package com.belmedor.app

fun AppModel.showTicketTestResult(result: PrintResult) {
    finishTest(result, "Essai du ticket envoyé.")
}
