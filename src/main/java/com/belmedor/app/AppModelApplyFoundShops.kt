/*
 * Stores the shop list that was found on the model and clears the busy flag.
 */
package com.belmedor.app

fun AppModel.applyFoundShops(list: List<Shop>) {
    shops = list
    busy = false
}
