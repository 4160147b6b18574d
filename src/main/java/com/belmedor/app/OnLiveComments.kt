/*
 * Clears any shown error, then hands the live comments to onComments.
 */
package com.belmedor.app

internal fun AppModel.onLiveComments(list: List<LiveComment>) { error = null; onComments(list) }
