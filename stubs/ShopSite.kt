// Stand-in of the shop site (http://site.example, port 80 of this machine): it is not the site,
// only a small working replacement of the endpoints SousdeyApi calls, fed by stubs/seed.json.
// Every new client gets a PHPSESSID session; only a logged-in session is answered, any other is
// sent to the login page.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ShopSite {
    private class Session(var page: JSONObject? = null, val csrf: String = hex())

    private val sessions = HashMap<String, Session>()
    private lateinit var seed: JSONObject

    fun start(seed: JSONObject, port: Int = 80) {
        this.seed = seed
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 16).apply {
            createContext("/") { synchronized(this@ShopSite) { handle(it) } }
            start()
        }
    }

    /** A new comment on a Facebook live that the site follows. */
    @Synchronized fun addLiveComment(video: String, name: String, message: String) {
        val list = seed.getJSONObject("site_videos").optJSONArray(video) ?: JSONArray().also { seed.getJSONObject("site_videos").put(video, it) }
        list.put(JSONObject().put("id", "${video}_${list.length() + 1}").put("from", JSONObject().put("name", name))
            .put("message", message).put("created_time", "2026-12-16T20:00:00+0000"))
    }

    /** A new comment on a TikTok live. */
    @Synchronized fun addTikTokComment(account: String, nickname: String, handle: String, text: String) {
        val list = seed.getJSONObject("tiktok_lives").getJSONObject(account).getJSONArray("comments")
        list.put(JSONObject().put("id", "t${System.nanoTime()}").put("nickname", nickname).put("unique_id", handle).put("comment", text))
    }

    private fun hex() = UUID.randomUUID().toString().replace("-", "")

    private fun pages() = seed.getJSONArray("pages").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }

    private fun handle(x: HttpExchange) {
        val id = x.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("PHPSESSID=") && sessions.containsKey(it.substringAfter('=')) }?.substringAfter('=')
        val sid = id ?: hex().also { sessions[it] = Session(); x.responseHeaders.add("Set-Cookie", "PHPSESSID=$it; path=/; HttpOnly") }
        val session = sessions.getValue(sid)
        val query = form(x.requestURI.rawQuery.orEmpty())
        val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = x.requestURI.path
        if (path == "/ajax/login.php") {
            val submit = JSONObject(body).getJSONObject("submit")
            session.page = pages().firstOrNull { it.getString("username") == submit.optString("username") && it.getString("password") == submit.optString("password") }
            return if (session.page != null) send(x, 200, JSONObject().put("login", true))
            else send(x, 200, JSONObject().put("login", false).put("message", "Identifiants incorrects"))
        }
        val page = session.page ?: return redirect(x, "/login.php")
        when (path) {
            "/api/v1.0/login.php" -> {
                val ask = JSONObject(body)
                if (ask.optString("username") != page.getString("username") || ask.optString("password") != page.getString("password")) return send(x, 200, JSONObject())
                send(x, 200, JSONObject(page, arrayOf("PAGE_ID", "PAGE_NAME", "username", "password", "status", "ACCESS_TOKEN")))
            }
            "/ajax/printer.php" -> send(x, 200, page.optJSONObject("printer") ?: JSONObject())
            "/v3/v3_options_api.php" -> send(x, 200, JSONObject().put("flags", page.optJSONObject("flags") ?: JSONObject()))
            "/ajax/userpage.php" -> {
                val search = query["search"].orEmpty().lowercase()
                val fields = query["fields"]?.split(',') ?: listOf("PAGE_NAME", "username")
                val rows = pages().filter { p -> search.isBlank() || fields.any { p.optString(it).lowercase().contains(search) } }
                    .take(query["entry"]?.toIntOrNull() ?: 40).map { JSONObject(it, arrayOf("PAGE_ID", "PAGE_NAME", "username", "ACCESS_TOKEN")) }
                send(x, 200, JSONArray(rows))
            }
            "/ajax/product_kirimall.php" -> send(x, 200, page.optJSONArray("products") ?: JSONArray())
            "/ajax/kirimall_order.php" -> send(x, 200, page.optJSONArray("orders") ?: JSONArray())
            "/v3/v3_live_api.php" -> {
                // Only the lives the site follows have comments here; any other video is a plain page.
                val rows = seed.getJSONObject("site_videos").optJSONArray(query["video"].orEmpty())
                if (rows == null) send(x, 200, "Vidéo inconnue.", "text/html") else send(x, 200, JSONObject().put("data", rows))
            }
            "/v3/v3_tiktok.php" -> tiktok(x, session, pages().firstOrNull { it.getString("PAGE_ID") == query["page_id"] } ?: page, query, body)
            else -> send(x, 404, "Introuvable.", "text/html")
        }
    }

    private fun tiktok(x: HttpExchange, session: Session, page: JSONObject, query: Map<String, String>, body: String) {
        val settings = page.optJSONObject("tiktok") ?: JSONObject().also { page.put("tiktok", it) }
        if (x.requestMethod == "POST") {
            val posted = form(body)
            if (posted["csrf"] != session.csrf || posted["act"] != "save") return send(x, 400, "Jeton CSRF invalide.", "text/html")
            for (key in listOf("username", "habitue_min", "keywords", "cancels", "excludes", "printer_ip")) settings.put(key, posted[key].orEmpty())
            for (key in listOf("enabled", "auto_print", "auto_keyword", "auto_sku", "auto_phone")) settings.put(key, posted[key] == "1")
            settings.put("skus", JSONArray(posted["skus_json"] ?: "[]"))
            return redirect(x, "/v3/v3_tiktok.php?tab=settings&page_id=${page.getString("PAGE_ID")}")
        }
        if (query["tab"] == "settings") return send(x, 200, settingsForm(page, settings, session.csrf), "text/html")
        // The feed: the followed account's live, each comment with the codes and phones it names.
        val account = settings.optString("username")
        val live = seed.getJSONObject("tiktok_lives").optJSONObject(account)
        val state = when { !settings.optBoolean("enabled") -> "disabled"; live == null -> "error"; else -> live.getString("state") }
        val skus = settings.optJSONArray("skus") ?: JSONArray()
        val comments = JSONArray()
        val rows = live?.getJSONArray("comments") ?: JSONArray()
        for (i in 0 until rows.length()) {
            val row = JSONObject(rows.getJSONObject(i).toString())
            val text = row.getString("comment")
            val found = JSONArray()
            for (s in 0 until skus.length()) {
                val sku = skus.getJSONObject(s)
                if (Regex("(?i)(?<![\\p{L}\\d])${Regex.escape(sku.getString("code"))}(?![\\p{L}\\d])").containsMatchIn(text)) {
                    found.put(JSONObject().put("code", sku.getString("code")).put("price", sku.optDouble("price", 0.0))
                        .put("qty", Regex("(?i)\\bx(\\d+)\\b").find(text)?.groupValues?.get(1)?.toInt() ?: 1))
                }
            }
            val phones = JSONArray(Regex("(?<!\\d)(?:\\+?261|0)3\\d[\\d ]{7,9}").findAll(text).map { it.value.replace(" ", "") }.toList())
            val size = Regex("(?i)taille (\\w+)").find(text)?.groupValues?.get(1).orEmpty()
            comments.put(row.put("detect", JSONObject().put("skus", found).put("phones", phones).put("size", size)))
        }
        send(x, 200, JSONObject().put("ok", true).put("comments", comments).put("status", JSONObject()
            .put("username", account).put("enabled", settings.optBoolean("enabled")).put("state", state)
            .put("live_title", live?.optString("live_title").orEmpty()).put("worker_ok", true)
            .put("detail", if (state == "error") "Compte TikTok @$account introuvable." else "")))
    }

    private fun settingsForm(page: JSONObject, s: JSONObject, csrf: String): String {
        fun esc(v: Any?) = (v ?: "").toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        fun box(name: String) = "<input type=\"checkbox\" name=\"$name\" value=\"1\"${if (s.optBoolean(name)) " checked" else ""}>"
        fun card(code: Any?, name: Any?, price: Any?, stock: Any?) = "<div class=\"${s.optString("card_class", "sku grid g4")}\">" +
            "<input data-f=\"code\" value=\"${esc(code)}\"><input data-f=\"name\" value=\"${esc(name)}\">" +
            "<input data-f=\"price\" value=\"${esc(price)}\"><input data-f=\"stock\" value=\"${esc(stock)}\"></div>"
        val skus = s.optJSONArray("skus") ?: JSONArray()
        val cards = (0 until skus.length()).map { skus.getJSONObject(it) }
            .joinToString("\n") { card(it.opt("code"), it.opt("name"), it.opt("price"), if (it.isNull("stock")) "" else it.opt("stock")) }
        return """<html><body><form method="post" action="/v3/v3_tiktok.php?page_id=${page.getString("PAGE_ID")}">
<input type="hidden" name="csrf" value="$csrf"><input type="hidden" name="act" value="save">
<input name="username" value="${esc(s.optString("username"))}"> ${box("enabled")}
<input type="number" name="habitue_min" value="${esc(s.optString("habitue_min", "3"))}">
<textarea name="keywords">${esc(s.optString("keywords"))}</textarea>
<textarea name="cancels">${esc(s.optString("cancels"))}</textarea>
<textarea name="excludes">${esc(s.optString("excludes"))}</textarea>
$cards
<template id="sku-card">${card("NOUVEAU", "Exemple", 1000, 1)}</template>
<input name="printer_ip" value="${esc(s.optString("printer_ip"))}">
${box("auto_print")} ${box("auto_keyword")} ${box("auto_sku")} ${box("auto_phone")}
</form></body></html>"""
    }

    private fun redirect(x: HttpExchange, location: String) {
        x.responseHeaders.add("Location", location)
        send(x, if (x.requestMethod == "POST") 303 else 302, "", "text/html")
    }
}
