/*
 * One comment's author fields and text, plus order fields: phone, sku, quantity, size and price.
 */
package com.belmedor.app

data class TtComment(
    val id: String, val name: String, val handle: String, val avatar: String,
    val text: String, val phone: String, val sku: String, val qty: Int, val size: String, val price: Double
)
