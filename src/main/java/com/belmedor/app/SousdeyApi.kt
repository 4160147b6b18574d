/*
 * Sends the app's requests to the site and to the Facebook Graph API, and keeps the login session
 * and the chosen shop in private shared preferences. Public methods build a URL, go through call
 * or raw, and turn the JSON or HTML reply into app models. raw sends site hosts through SiteHttp
 * with the stored cookie and every other host through httpsText. The cookie lives both in prefs
 * and in the SiteHttp instance, and raw copies it in before each exchange and back out after.
 * TikTok settings are scraped from the site's settings page and written back as a form post that
 * repeats every value read.
 */
package com.belmedor.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/** Client Sousdey : session du site, API Graph Facebook et réglages TikTok. */
class SousdeyApi(context: Context) {
    /**
     * Holds the cookie, the current page id, name, username, status and token, and own_page_id;
     * logout clears all of them at once.
     */
    private val prefs = context.getSharedPreferences("sousdey_session", Context.MODE_PRIVATE)
    private val base = SiteHttp.BASE
    private val site = SiteHttp()

    /**
     * Reads always come from prefs, while writes update both the SiteHttp cookie and prefs, so a
     * value set here is the one raw hands to the next exchange.
     */
    var sessionCookie: String?
        get() = prefs.getString("cookie", null)
        set(value) { site.cookie = value; prefs.edit().putString("cookie", value).apply() }

    /**
     * Seeds the SiteHttp instance with the cookie from an earlier run, so requests made before any
     * login still carry the saved session.
     */
    init { site.cookie = prefs.getString("cookie", null) }

    /**
     * Signs in twice: first through the ajax login, which must leave a session cookie, then
     * through the v1.0 API, whose reply supplies the page fields. The account is saved only when
     * both steps pass.
     */
    fun login(username: String, password: String): Account {
        val response = call(
            "POST",
            "$base/ajax/login.php",
            JSONObject().put("submit", JSONObject()
                .put("username", username).put("password", password)).toString(),
            auth = true
        )
        // The site may answer with the string "true" or the JSON boolean true; anything else,
        // including a reply that call turned into an empty object, counts as a wrong password.
        if (response.optString("login") != "true" && response.opt("login") != true) {
            throw ApiError("Nom d'utilisateur ou mot de passe incorrect.")
        }
        // The cookie is stored by raw from SiteHttp after the exchange, so a successful reply that
        // set no cookie still fails here.
        if (sessionCookie.isNullOrBlank()) {
            throw ApiError("La session n'a pas été enregistrée. Reconnecte-toi.")
        }
        val own = call(
            "POST",
            "$base/api/v1.0/login.php",
            JSONObject().put("username", username).put("password", password).toString(),
            auth = true
        )
        // The password key is dropped from the reply before it is turned into an account.
        own.remove("password")
        // A reply without PAGE_ID makes accountFrom return null and ends the login with an error.
        val page = accountFrom(own) ?: throw ApiError("Connexion incomplète.")
        saveAccount(page)
        return page
    }

    /**
     * Rebuilds the last account from prefs without any network call, or returns null when no page
     * id is stored or the cookie is blank. After rememberShop, the page id, name, username and
     * token come from that shop while status still comes from the login.
     */
    fun restoreAccount(): Account? {
        val id = prefs.getString("page_id", null) ?: return null
        if (sessionCookie.isNullOrBlank()) return null
        return Account(
            pageId = id,
            name = prefs.getString("page_name", "") ?: "",
            username = prefs.getString("username", "") ?: "",
            status = prefs.getString("status", "") ?: "",
            token = prefs.getString("token", "") ?: ""
        )
    }

    /**
     * Clears the SiteHttp cookie and every prefs key, including own_page_id, so restoreAccount
     * returns null afterwards.
     */
    fun logout() { site.cookie = null; prefs.edit().clear().apply() }

    /**
     * Uses the printer endpoint as a probe: a reply starting with { means the session works. Only
     * an ApiError whose message starts with "Session" or "La session" counts as logged out. Any
     * other error counts as alive, and the messages raw builds never start with those words.
     */
    fun sessionAlive(): Boolean =
        try { raw("GET", "$base/ajax/printer.php", null).trim().startsWith("{") }
        catch (e: ApiError) { !e.message.orEmpty().startsWith("Session") && !e.message.orEmpty().startsWith("La session") }
        catch (e: Exception) { true }

    /** Rapport de diagnostic produit par [SiteHttp]. */
    fun diagnostic(version: String): String = site.report(version)

    /** Fonctions activées par le site ; valeurs par défaut si le bloc « flags » manque. */
    fun featureFlags(): FeatureFlags {
        // call turns a blank or non-object reply into an empty object, so a missing flags block
        // and an unreadable reply both give the FeatureFlags defaults.
        val flags = call("GET", "$base/v3/v3_options_api.php", null, auth = true)
            .optJSONObject("flags") ?: return FeatureFlags()
        // Each flag left out of the block defaults to true, e.g. {"xprinter":false} turns off only
        // xprinter.
        return FeatureFlags(
            tiktok = flags.optBoolean("tiktok_live", true),
            facebook = flags.optBoolean("facebook_live", true),
            xprinter = flags.optBoolean("xprinter", true),
            tickets = flags.optBoolean("ticket_templates", true),
            products = flags.optBoolean("products", true)
        )
    }

    /**
     * Requests page 1 with entry=40; a non-blank query is URL-encoded and searched in PAGE_NAME
     * and username.
     */
    fun shops(query: String): List<Shop> {
        val text = if (query.isBlank()) {
            raw("GET", "$base/ajax/userpage.php?entry=40&page=1", null)
        } else {
            raw("GET",
                "$base/ajax/userpage.php?entry=40&page=1&search=${enc(query)}&fields=PAGE_NAME,username",
                null)
        }
        val rows = JSONArray(text)
        return (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            // Rows without a PAGE_ID are skipped. The shop name falls back to the username when
            // PAGE_NAME is blank.
            val id = row.textOf("PAGE_ID"); if (id.isBlank()) return@mapNotNull null
            Shop(id, row.textOf("PAGE_NAME").ifBlank { row.textOf("username") },
                row.textOf("username"), row.textOf("ACCESS_TOKEN"))
        }
    }

    /**
     * Builds the print template from the site's printer settings, filling a default for each
     * missing value.
     */
    fun printer(): PrinterTemplate {
        val root = call("GET", "$base/ajax/printer.php", null, auth = true)
        // Width is 384 only for printer_size "inch2"; any other or missing size gives 576.
        val width = if (root.optString("printer_size") == "inch2") 384 else 576
        val fields = mutableListOf<String>()
        root.optJSONArray("template")?.let { template ->
            for (index in 0 until template.length()) fields += template.optString(index)
        }
        // An absent or empty template array falls back to the five default fields, so the list is
        // never empty.
        if (fields.isEmpty()) fields += listOf("customer", "phone", "sku", "price", "comment")
        // Printing stays enabled unless printer_order is exactly "No"; rate is 4100.0 when
        // cart_config or its rate is missing.
        return PrinterTemplate(
            shopName = root.optString("company_name", ""),
            companyPhone = root.optString("company_phone", ""),
            enabled = root.optString("printer_order", "Yes") != "No",
            fields = fields, width = width,
            rate = root.optJSONObject("cart_config")?.optDouble("rate", 4100.0) ?: 4100.0
        )
    }

    fun products(): List<Product> {
        val text = raw("GET", "$base/ajax/product_kirimall.php?entry=200&page=1", null).trim()
        // A reply that is not a JSON array, such as an error page, gives an empty list instead of
        // an exception.
        if (!text.startsWith("[")) return emptyList()
        val rows = JSONArray(text)
        val products = (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            // SKUs are upper-cased and blank ones dropped; a price that cannot be read as a number
            // becomes 0.0.
            val sku = row.textOf("sku").uppercase()
            if (sku.isBlank()) null else Product(sku, row.optDouble("price", row.optString("price").toDoubleOrNull() ?: 0.0))
        }
        // Longest SKU first, e.g. "AB12" before "AB1", so in list order a longer code comes before
        // any shorter code that is its prefix.
        return products.sortedByDescending { it.sku.length }
    }

    /**
     * Asks live_videos first and falls back to the page's videos only when that gives no rows. If
     * the first reply had data or no error, a failing second request ends with an empty list. If
     * the first reply was an error, an empty second result throws, using the videos error if any,
     * else the first one.
     */
    fun lives(pageId: String, token: String): List<LiveVideo> {
        if (token.isBlank()) throw ApiError("Cette boutique n'a pas de jeton Facebook.")
        val liveFields = "id,title,status,description,live_views"
        val primary = graph("$pageId/live_videos?fields=$liveFields&limit=12", token)
        // parseLives keeps every row, live or not, so any returned video stops the fallback.
        val live = parseLives(primary.optJSONArray("data"))
        if (live.isNotEmpty()) return live
        if (primary.optJSONArray("data") != null || !primary.has("error")) {
            // Cette réponse est valide : Facebook n'a réellement aucun direct.
            val videos = graph("$pageId/videos?fields=id,title,description,created_time,live_status&limit=12", token)
            val found = parseLives(videos.optJSONArray("data"))
            if (found.isEmpty() && videos.has("error")) return emptyList()
            return found
        }
        val videos = graph("$pageId/videos?fields=id,title,description,created_time,live_status&limit=12", token)
        return parseLives(videos.optJSONArray("data")).ifEmpty {
            if (videos.has("error")) throw ApiError(graphMessage(videos))
            throw ApiError(graphMessage(primary))
        }
    }

    /** Commentaires lus d'abord sur le site (identifiant numérique), sinon
     *  via l'API Graph Facebook avec le jeton de la boutique. */
    fun comments(videoId: String, token: String): List<LiveComment> {
        // Keeps only digits, e.g. "123_456" becomes "123456"; an id with no digits skips the site
        // and goes straight to Graph.
        val numericId = videoId.filter { it.isDigit() }
        if (numericId.isNotBlank()) {
            // A site list, even an empty one, is returned at once, while null falls through to
            // Graph. A site ApiError is rethrown when it is a session error or there is no token
            // to fall back on; otherwise Graph is tried.
            try { commentsFromSite(numericId)?.let { return it } }
            catch (e: ApiError) {
                if (e.message?.startsWith("Session") == true || token.isBlank()) throw e
            }
        }
        if (token.isBlank()) throw ApiError("Cette boutique n'a pas de jeton Facebook.")
        // The Graph request uses the original videoId, not the digits-only form.
        val response = graph(
            "$videoId/comments?order=reverse_chronological&fields=from,message,created_time,can_reply_privately&limit=50&live_filter=no_filter",
            token
        )
        // A reply without a data array becomes an error whose text graphMessage picks.
        val rows = response.optJSONArray("data") ?: throw ApiError(graphMessage(response))
        return parseComments(rows)
    }

    private fun commentsFromSite(videoId: String): List<LiveComment>? =
        siteComments("new", videoId)

    /**
     * Returns null when the reply is not a JSON object and an empty list when it has no data
     * array, so comments can tell an unreadable reply from no comments.
     */
    private fun siteComments(act: String, videoId: String): List<LiveComment>? {
        val text = raw("GET", "$base/v3/v3_live_api.php?act=$act&video=${enc(videoId)}", null).trim()
        if (!text.startsWith("{")) return null
        val rows = JSONObject(text).optJSONArray("data") ?: return emptyList()
        return parseComments(rows)
    }

    /** Dernières commandes de la boutique (30 au plus). */
    fun orders(): List<ShopOrder> {
        // Requests limit 30, page 1; a reply that is not an array gives an empty list.
        val text = raw("GET", "$base/ajax/kirimall_order.php?limit=30&page=1", null).trim()
        if (!text.startsWith("[")) return emptyList()
        val rows = JSONArray(text)
        return (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            // Missing fields fall back to the nested comment object, and sku and status then to
            // type; e.g. a row holding only type "paid" gives sku "paid" and status "Payée".
            val comment = row.optJSONObject("comment")
            val customer = comment?.optJSONObject("from")?.textOf("name").orEmpty()
            val phone = row.textOf("customer_phone").ifBlank { comment?.textOf("phone").orEmpty() }
            val sku = row.textOf("prod_sku").ifBlank { comment?.textOf("sku").orEmpty() }
                .ifBlank { row.textOf("type") }
            val status = row.textOf("status").ifBlank { row.textOf("type") }
            // A row with no customer, phone or sku is dropped.
            if (customer.isBlank() && sku.isBlank() && phone.isBlank()) null
            else ShopOrder(customer, phone, sku, frenchOrder(status))
        }
    }

    /**
     * Matching ignores case; an unknown status keeps its text with a capital first letter, e.g.
     * "returned" becomes "Returned", and a blank one becomes "Commande".
     */
    private fun frenchOrder(value: String): String = when (value.lowercase()) {
        "0", "new", "pending" -> "En attente"
        "paid" -> "Payée"
        "sent", "shipped" -> "Envoyée"
        "cancelled", "canceled", "cancel" -> "Annulée"
        else -> value.ifBlank { "Commande" }.replaceFirstChar { it.uppercase() }
    }

    /**
     * Reads site and Graph rows with the same keys. Rows without an id are dropped, and a missing
     * author gives an empty name.
     */
    private fun parseComments(data: JSONArray): List<LiveComment> =
        (0 until data.length()).mapNotNull { index ->
            val row = data.optJSONObject(index) ?: return@mapNotNull null
            val author = row.optJSONObject("from")
            LiveComment(
                id = row.textOf("id"), name = author?.textOf("name") ?: "",
                message = row.textOf("message"), time = row.textOf("created_time")
            ).takeIf { it.id.isNotBlank() }
        }

    /**
     * A null array gives an empty list. Status comes from status, else live_status, and any value
     * containing LIVE in any case, e.g. LIVE or LIVE_STOPPED, marks the video live. The title
     * falls back to description, then "Sans titre".
     */
    private fun parseLives(data: JSONArray?): List<LiveVideo> = data?.let {
        (0 until it.length()).mapNotNull { index ->
            val row = it.optJSONObject(index) ?: return@mapNotNull null
            val status = row.textOf("status").ifBlank { row.textOf("live_status") }
            LiveVideo(row.textOf("id"),
                row.textOf("title").ifBlank { row.textOf("description") }.ifBlank { "Sans titre" },
                status.contains("LIVE", ignoreCase = true))
        }
    }.orEmpty()

    /**
     * Adds the encoded token after & or ?, depending on whether the path already has a query. raw
     * sends this host to httpsText, and a blank body becomes {} so callers can test has("error")
     * without a parse failure.
     */
    private fun graph(path: String, token: String): JSONObject {
        val separator = if (path.contains("?")) "&" else "?"
        val url = "https://graph.facebook.com/v19.0/$path${separator}access_token=${enc(token)}"
        return JSONObject(raw("GET", url, null, auth = false).ifBlank { "{}" })
    }

    /**
     * An error message mentioning permission, token, OAuth or session, in any case, gives the
     * renew-token text. Any other reply, even one with no error, gives the generic text.
     */
    private fun graphMessage(response: JSONObject): String {
        val message = response.optJSONObject("error")?.optString("message").orEmpty()
        return if (listOf("permission", "token", "OAuth", "session")
                .any { message.contains(it, ignoreCase = true) })
            "Facebook a refusé l'accès. Le jeton de la boutique est à renouveler sur le site."
        else "Facebook n'a pas renvoyé les lives."
    }

    /**
     * Blank, "null" and non-object replies all become an empty JSONObject, so callers read
     * defaults through opt calls.
     */
    private fun call(method: String, url: String, body: String?, auth: Boolean): JSONObject {
        val text = raw(method, url, body, auth)
        if (text.isBlank() || text == "null") return JSONObject()
        return if (text.trim().startsWith("{")) JSONObject(text) else JSONObject()
    }

    /** Le site passe par [SiteHttp] avec la session enregistrée ; les autres
     *  hôtes passent par [httpsText]. */
    private fun raw(
        method: String,
        url: String,
        body: String?,
        auth: Boolean = true,
        contentType: String = "application/json; charset=utf-8",
        acceptRedirect: Boolean = false
    ): String {
        // A URL that cannot be parsed gives an empty host and so goes to httpsText.
        val host = try { URL(url).host } catch (e: Exception) { "" }
        if (!host.equals(SiteHttp.HOST, true) && !host.equals("www.${SiteHttp.HOST}", true)) {
            return httpsText(method, url, body, contentType)
        }
        try {
            // The cookie is reloaded from prefs before each exchange, and whatever SiteHttp holds
            // afterwards is saved, so a changed cookie carries over to later calls and restarts.
            site.cookie = sessionCookie
            val reply = site.exchange(method, url, body?.toByteArray(Charsets.UTF_8),
                contentType, auth, acceptRedirect)
            sessionCookie = site.cookie
            return reply.body
        } catch (e: ApiError) { throw e }
        catch (e: SocketTimeoutException) {
            throw ApiError("Le site met trop de temps à répondre. Réessaie.")
        } catch (e: UnknownHostException) {
            throw ApiError("Impossible de joindre Sousdey. Vérifie le Wi-Fi ou les données, puis réessaie.")
        } catch (e: Exception) {
            throw ApiError("Connexion impossible. Réessaie dans un instant.")
        }
    }

    /**
     * HttpURLConnection with a 12 s connect timeout, a 20 s read timeout and no redirects. A
     * non-2xx status reads the error stream, so a Graph error body still reaches graph and lives.
     */
    private fun httpsText(method: String, url: String, body: String?, contentType: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 12_000; readTimeout = 20_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", contentType) }
        }
        try {
            if (body != null) connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A status of 0 is handled as an unreachable host.
            if (status == 0) throw UnknownHostException(url)
            return text
        } catch (e: UnknownHostException) {
            throw ApiError("Impossible de joindre Facebook. Vérifie le Wi-Fi ou les données, puis réessaie.")
        } catch (e: SocketTimeoutException) {
            throw ApiError("Facebook met trop de temps à répondre. Réessaie.")
        } catch (e: ApiError) { throw e }
        catch (e: Exception) {
            throw ApiError("Impossible de joindre Facebook. Vérifie le Wi-Fi ou les données, puis réessaie.")
        } finally { connection.disconnect() }
    }

    /**
     * Writes the login page to both page_id and own_page_id, so ownPageId still gives it after
     * rememberShop replaces page_id.
     */
    private fun saveAccount(account: Account) {
        prefs.edit().putString("page_id", account.pageId).putString("own_page_id", account.pageId)
            .putString("page_name", account.name)
            .putString("username", account.username).putString("status", account.status)
            .putString("token", account.token).apply()
    }

    /**
     * Switches the current shop without touching status or own_page_id.
     */
    fun rememberShop(shop: Shop) {
        prefs.edit().putString("page_id", shop.id).putString("page_name", shop.name)
            .putString("username", shop.username).putString("token", shop.token).apply()
    }

    /**
     * Empty when no login has been saved, or after logout.
     */
    fun ownPageId(): String = prefs.getString("own_page_id", "") ?: ""
    /**
     * Null without PAGE_ID; a blank status becomes "yes" and a blank PAGE_NAME falls back to
     * username.
     */
    private fun accountFrom(root: JSONObject): Account? {
        val pageId = root.textOf("PAGE_ID")
        if (pageId.isBlank()) return null
        return Account(pageId, root.textOf("PAGE_NAME").ifBlank { root.textOf("username") },
            root.textOf("username"), root.textOf("status").ifBlank { "yes" }, root.textOf("ACCESS_TOKEN"))
    }

    /**
     * A missing key and JSON null both give "", so callers can chain ifBlank; numbers become their
     * text, e.g. PAGE_ID 123 gives "123".
     */
    private fun JSONObject.textOf(key: String): String =
        if (has(key) && !isNull(key)) opt(key)?.toString()?.trim().orEmpty() else ""
    /**
     * Form-style UTF-8 encoding, so a space becomes +.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    // --- Règles TikTok Live -------------------------------------------------
    // La page de réglages du site fait foi : mots-clés, exclusions et codes
    // y sont relus avant tout enregistrement.

    /** Lit le flux de commentaires et l'état du Live TikTok. */
    fun tiktokFeed(pageId: String): TikTokFeed {
        val root = call("GET", tiktokUrl(pageId, "ajax=feed"), null, auth = true)
        // Only an empty object throws, which is what call gives for a blank or non-object reply.
        // Any non-empty reply is parsed even when ok is false.
        if (!root.optBoolean("ok") && root.length() == 0)
            throw ApiError("TikTok indisponible pour cette boutique.")
        val status = root.optJSONObject("status") ?: JSONObject()
        val comments = mutableListOf<TtComment>()
        val rows = root.optJSONArray("comments") ?: JSONArray()
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            // Only the first detected phone and the first SKU are used. qty comes from that SKU,
            // then detect, then 1, but without a SKU it is 1, and price is 0.0.
            val detect = row.optJSONObject("detect")
            val skus = detect?.optJSONArray("skus")
            val sku = skus?.optJSONObject(0)
            comments += TtComment(
                id = row.textOf("id"),
                name = row.textOf("nickname"), handle = row.textOf("unique_id"),
                avatar = row.textOf("avatar"), text = row.textOf("comment"),
                phone = detect?.optJSONArray("phones")?.optString(0).orEmpty(),
                sku = sku?.textOf("code").orEmpty(),
                qty = sku?.optInt("qty", detect?.optInt("qty", 1) ?: 1) ?: 1,
                size = detect?.optString("size").orEmpty(),
                price = sku?.optDouble("price", 0.0) ?: 0.0
            )
        }
        // detail falls back to last_error when blank.
        return TikTokFeed(
            username = status.textOf("username"),
            enabled = status.optBoolean("enabled"),
            state = status.textOf("state"), title = status.textOf("live_title"),
            detail = status.textOf("detail").ifBlank { status.textOf("last_error") },
            workerOk = status.optBoolean("worker_ok"), comments = comments
        )
    }

    /** Résume les mots-clés et les déclenchements automatiques réglés sur le site. */
    fun tiktokRules(pageId: String): String {
        // Reads the settings HTML with template blocks removed; a page without the keywords field
        // gives "".
        val markup = raw("GET", tiktokUrl(pageId, "tab=settings"), null, auth = true)
        val page = stripTemplate(markup)
        if (!page.contains("name=\"keywords\"")) return ""
        // Keeps the first eight non-empty trimmed keyword lines, e.g. "a\n\n b" gives "a, b".
        val keyword = textarea(page, "keywords").lineSequence().map(String::trim)
            .filter(String::isNotEmpty).take(8).joinToString(", ")
        val automatic = buildList {
            if (checked(page, "auto_keyword")) add("mot-clé")
            if (checked(page, "auto_sku")) add("code")
            if (checked(page, "auto_phone")) add("téléphone")
        }
        // Each of the two lines appears only when it has content, so the result holds zero, one or
        // two lines.
        return buildList {
            if (keyword.isNotBlank()) add("Mots-clés : $keyword")
            if (automatic.isNotEmpty()) add("Règles du site : ${automatic.joinToString(", ")}")
        }.joinToString("\n")
    }

    /** Réenregistre la configuration TikTok du site en ne changeant que le
     *  compte suivi et l'activation. */
    fun tiktokFollow(pageId: String, username: String, enable: Boolean) {
        // Every setting is read from the current settings page and posted back as it was; only
        // username and enabled come from the arguments.
        val markup = raw("GET", tiktokUrl(pageId, "tab=settings"), null, auth = true)
        val page = stripTemplate(markup)
        // The form's csrf value is required. A page lacking it or the keywords field throws before
        // anything is posted.
        val csrf = Regex("name=\"csrf\" value=\"([a-f0-9]+)\"").find(page)?.groupValues?.get(1)
            ?: throw ApiError("TikTok indisponible pour cette boutique.")
        if (!page.contains("name=\"keywords\"")) throw ApiError("TikTok indisponible pour cette boutique.")
        // Fidélité stricte : jamais un JSON obtenu depuis <template>. Si un seul
        // code SKU existe mais n'a pas été relu, on refuse avant d'écraser le site.
        val skus = skusJson(page)
        // Counts code inputs with a non-empty value, with the attributes in either order. If any
        // exist but skusJson read none, posting [] would replace the site's codes, so it stops.
        val visibleSkuCount = Regex("(?is)<input[^>]*data-f=\"code\"[^>]*value=\"[^\"]+\"")
            .findAll(page).count() + Regex("(?is)<input[^>]*value=\"[^\"]+\"[^>]*data-f=\"code\"")
            .findAll(page).count()
        if (visibleSkuCount > 0 && skus == "[]")
            throw ApiError("Les codes produit TikTok n'ont pas pu être relus. Rien n'a été modifié.")
        // habitue_min is "3" when absent, and printer_ip is empty.
        val habitueMin = Regex("name=\"habitue_min\"[^>]*value=\"(\\d+)\"").find(page)?.groupValues?.get(1) ?: "3"
        val printerIp = Regex("name=\"printer_ip\"[^>]*value=\"([^\"]*)\"").find(page)
            ?.groupValues?.get(1)?.htmlUnescape().orEmpty()
        // linkedMapOf keeps this order in the posted body.
        val fields = linkedMapOf(
            "csrf" to csrf,
            "act" to "save",
            "username" to username.removePrefix("@").trim(),
            "habitue_min" to habitueMin,
            "keywords" to textarea(page, "keywords"),
            "cancels" to textarea(page, "cancels"),
            "excludes" to textarea(page, "excludes"),
            "skus_json" to skus,
            "printer_ip" to printerIp
        )
        // A checkbox is sent only when on. enabled follows the argument, not the page, so enable
        // false turns it off by leaving the field out.
        if (enable) fields["enabled"] = "1"
        if (checked(page, "auto_print")) fields["auto_print"] = "1"
        if (checked(page, "auto_keyword")) fields["auto_keyword"] = "1"
        if (checked(page, "auto_sku")) fields["auto_sku"] = "1"
        if (checked(page, "auto_phone")) fields["auto_phone"] = "1"
        // Keys and values are URL-encoded. The post goes to the URL without a tab and accepts a
        // redirect reply.
        val body = fields.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        raw("POST", tiktokUrl(pageId, ""), body, auth = true,
            contentType = "application/x-www-form-urlencoded; charset=utf-8", acceptRedirect = true)
    }

    /**
     * e.g. ("7", "tab=settings") gives v3_tiktok.php?tab=settings&page_id=7 and ("7", "") gives
     * v3_tiktok.php?page_id=7; a blank page id adds no page_id.
     */
    private fun tiktokUrl(pageId: String, query: String): String {
        val start = if (query.isBlank()) "" else if (query.startsWith("?")) query else "?$query"
        val separator = if (start.contains("?")) "&" else "?"
        return "$base/v3/v3_tiktok.php$start" + if (pageId.isBlank()) "" else "${separator}page_id=${enc(pageId)}"
    }

    /**
     * Returns the unescaped content of the first textarea with that name, or "" when there is
     * none; name goes into the pattern as given.
     */
    private fun textarea(html: String, name: String): String =
        Regex("(?s)<textarea[^>]*name=\"$name\"[^>]*>(.*?)</textarea>").find(html)
            ?.groupValues?.get(1)?.htmlUnescape().orEmpty()

    /**
     * Looks only at the first matching input and is true when its tag contains "checked" anywhere.
     */
    private fun checked(html: String, name: String): Boolean {
        val input = Regex("<input[^>]*name=\"$name\"[^>]*>").find(html)?.value ?: return false
        return input.contains("checked")
    }

    /** Relit les cartes SKU du formulaire, hors gabarits <template>. */
    private fun skusJson(html: String): String {
        val page = stripTemplate(html)
        val array = JSONArray()
        // A card's text runs only up to its first closing div, and cards whose code is blank are
        // skipped.
        Regex("(?s)<div class=\"sku grid[^\"]*\">(.*?)</div>").findAll(page).forEach { card ->
            val code = inputVal(card.value, "code"); if (code.isBlank()) return@forEach
            val stock = inputVal(card.value, "stock")
            // price is a number, 0 when unreadable; a blank stock is sent as JSON null, otherwise
            // as its raw text.
            array.put(JSONObject().put("code", code).put("name", inputVal(card.value, "name"))
                .put("price", inputVal(card.value, "price").toDoubleOrNull() ?: 0)
                .put("stock", if (stock.isBlank()) JSONObject.NULL else stock))
        }
        return array.toString()
    }

    /**
     * Removes every template element, ignoring case and across lines, so their contents are never
     * read as settings.
     */
    private fun stripTemplate(html: String): String =
        html.replace(Regex("(?is)<template\\b[^>]*>.*?</template>"), "")

    /**
     * Takes the first input whose data-f equals field and returns its unescaped value, or "" when
     * the tag or value is missing.
     */
    private fun inputVal(block: String, field: String): String {
        val tag = Regex("<input[^>]*data-f=\"$field\"[^>]*>").find(block)?.value ?: return ""
        return Regex("value=\"([^\"]*)\"").find(tag)?.groupValues?.get(1)?.htmlUnescape().orEmpty()
    }

    /**
     * &amp; is decoded last, so "&amp;lt;" becomes the literal text "&lt;" and not "<".
     */
    private fun String.htmlUnescape(): String = replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#039;", "'").replace("&amp;", "&")

    companion object {
        // Only the exact values "admin" and "editor" count, so the "yes" default from accountFrom
        // does not.
        fun isAdmin(status: String): Boolean = status == "admin" || status == "editor"
    }
}
