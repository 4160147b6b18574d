/*
 * Immutable comment record whose four fields are all strings.
 */
package com.belmedor.app

data class LiveComment(val id: String, val name: String, val message: String, val time: String)
