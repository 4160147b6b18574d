/*
 * Print outcome with error code and detail; json() serialises all three.
 */
package com.belmedor.app

import org.json.JSONObject

data class PrintResult(val ok: Boolean, val error: String = "", val detail: String = "") {
  fun json(): String = JSONObject().put("ok", ok).put("error", error).put("detail", detail).toString()
}
