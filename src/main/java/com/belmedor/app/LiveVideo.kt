/*
 * Immutable record pairing an id and title with a live flag.
 */
package com.belmedor.app

data class LiveVideo(val id: String, val title: String, val live: Boolean)
