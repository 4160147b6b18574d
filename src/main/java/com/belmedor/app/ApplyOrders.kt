/*
 * Stores the fetched order list and ends the busy state.
 */
package com.belmedor.app

internal fun AppModel.applyOrders(list: List<ShopOrder>) { orders = list; busy = false }
