package com.belmedor.app

/**
 * The SKU is the list key, so it must be unique within a catalogue.
 */
data class Product(val sku: String, val price: Double) {
    val key: String get() = sku
}
