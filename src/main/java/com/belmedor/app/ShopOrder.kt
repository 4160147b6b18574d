/*
 * One order row from the site, compared field by field in tests.
 */
package com.belmedor.app

data class ShopOrder(val customer: String, val phone: String, val sku: String, val status: String)
