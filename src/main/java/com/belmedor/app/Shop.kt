/*
 * A shop as the site lists it, compared on all four fields.
 */
package com.belmedor.app

data class Shop(val id: String, val name: String, val username: String, val token: String)
