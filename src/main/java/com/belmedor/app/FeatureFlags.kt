/*
 * Five on/off switches, each defaulting to true.
 */
package com.belmedor.app

data class FeatureFlags(
  val tiktok: Boolean = true,
  val facebook: Boolean = true,
  val xprinter: Boolean = true,
  val tickets: Boolean = true,
  val products: Boolean = true,
)
