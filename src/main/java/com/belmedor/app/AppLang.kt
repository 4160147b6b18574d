/*
 * Single mutable language code shared across the whole process, starting as "fr".
 */
package com.belmedor.app

object AppLang { var code = "fr" }
