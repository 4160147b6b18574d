package com.belmedor.app

/**
 * The shop's print settings from the site; width is the paper in dots (576 for 80 mm, 384 for 58 mm).
 */
data class PrinterTemplate(
    val shopName: String,
    val companyPhone: String,
    val enabled: Boolean,
    val fields: List<String>,
    val width: Int,
    val rate: Double,
)
