/*
 * Holds the Compose screen state for a shop app and runs its work: login, shop choice, polling
 * Facebook live comments or a TikTok feed every four seconds, and printing tickets. Network and
 * printer calls run on Dispatchers.IO, and their results are written back on the main thread
 * through withContext. One poll job is shared by the Live and TikTok screens, and stopPoll cancels
 * it before another starts. Each poll marks the ids of its first batch as seen without printing
 * them. Later batches print new order-like comments only while autoPrint is on.
 */
package com.belmedor.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(app: Application) : AndroidViewModel(app) {
    internal val api = SousdeyApi(app)
    internal val sender = EscPosSender(app)
    private val ticketStore = TicketPrefsStore(app)
    // Phone numbers with a Madagascar (261), Cambodia (855) or local 0 prefix.
    private val phoneRe = Regex("(?<!\\d)(?:\\+?261|\\+?855|0)\\d[\\d\\s.\\-]{6,14}")
    /**
     * Every var below is Compose state, and the IO coroutines only write it from inside
     * withContext(Dispatchers.Main).
     */
    var screen by mutableStateOf(Screen.Login)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var account by mutableStateOf<Account?>(null)
    var shops by mutableStateOf<List<Shop>>(emptyList())
    var lives by mutableStateOf<List<LiveVideo>>(emptyList())
    var comments by mutableStateOf<List<LiveComment>>(emptyList())
    var products by mutableStateOf<List<Product>>(emptyList())
    var orders by mutableStateOf<List<ShopOrder>>(emptyList())
    var printing by mutableStateOf(false)
    var choice by mutableStateOf(TicketChoice())
    var flags by mutableStateOf(FeatureFlags())
    var lang by mutableStateOf("fr")
    var ttRules by mutableStateOf("")
    var template by mutableStateOf(defaultTemplate(""))
    var liveId by mutableStateOf("")
    var liveTitle by mutableStateOf("")
    var autoPrint by mutableStateOf(false)
    var ttUser by mutableStateOf("")
    var ttState by mutableStateOf("")
    var ttTitle by mutableStateOf("")
    var ttDetail by mutableStateOf("")
    var ttComments by mutableStateOf<List<TtComment>>(emptyList())
    var selectedIds by mutableStateOf<Set<String>>(emptySet())
    /**
     * The only running poll loop, for either the Live or the TikTok screen; null when none runs.
     */
    private var poll: Job? = null
    /**
     * primed/seen serve Facebook comments and ttPrimed/ttSeen serve TikTok; each pair is reset
     * when its screen opens, so only comments that come after the first fetch can auto-print.
     */
    private var primed = false
    private var ttPrimed = false
    private val ttSeen = HashSet<String>()
    private val seen = HashSet<String>()
    /**
     * Compared with the account's pageId in refreshHome to decide whether an admin is on its own
     * shop.
     */
    internal var ownPageId by mutableStateOf("")

    /**
     * A saved account is shown at once with busy set, while sessionAlive is checked off the main
     * thread and restoreSession settles the result.
     */
    init {
        val saved = api.restoreAccount()
        ownPageId = api.ownPageId()
        if (saved != null) {
            account = saved
            busy = true
            viewModelScope.launch(Dispatchers.IO) {
                val alive = api.sessionAlive()
                withContext(Dispatchers.Main) { restoreSession(alive, saved) }
            }
        }
    }

    /**
     * Only the username is trimmed; the password is sent as typed.
     */
    fun login(username: String, password: String) {
        busy = true
        error = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val next = api.login(username.trim(), password)
                withContext(Dispatchers.Main) { onLoggedIn(next) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onLoginFailed(e) }
            }
        }
    }

    fun searchShops(query: String) {
        busy = true
        error = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val out = api.shops(query)
                withContext(Dispatchers.Main) { applyFoundShops(out) }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) { showShopsLoadError() }
            }
        }
    }

    /**
     * The shop's id, name, username and token replace the account's, but the status is carried
     * over, or is "admin" when no account exists yet.
     */
    fun pickShop(shop: Shop) {
        api.rememberShop(shop)
        val status = account?.status ?: "admin"
        account = Account(shop.id, shop.name, shop.username, status, shop.token)
        screen = Screen.Home
        reloadChoice(shop.id)
        refreshHome()
    }

    fun refreshHome() {
        val current = account ?: return
        // An admin looking at another page than its own is not on its own shop.
        val ownShop = !(SousdeyApi.isAdmin(current.status) && current.pageId != ownPageId)
        busy = true
        error = null
        viewModelScope.launch(Dispatchers.IO) { refreshHome(ownShop, current) }
    }

    /**
     * State is cleared before the flag check, so with Facebook disabled the old comments are still
     * emptied but no screen change or poll happens.
     */
    fun openLive(id: String, title: String) {
        stopPoll()
        liveId = id
        liveTitle = title.ifBlank { "Sans titre" }
        comments = emptyList()
        primed = false
        seen.clear()
        error = null
        if (!flags.facebook) return
        screen = Screen.Live
        // A failed fetch does not end the loop; it reports and retries after the delay, and a null
        // account just skips that round.
        poll = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                val current = account
                if (current != null) {
                    try {
                        val next = api.comments(id, current.token)
                        withContext(Dispatchers.Main) { onLiveComments(next) }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) { onLiveFailed(e) }
                    }
                }
                delay(4_000)
            }
        }
    }

    /**
     * Example: "  987 " opens live "987" titled "Live 987"; a blank id does nothing.
     */
    fun openTypedLive(id: String) {
        val cleaned = id.trim()
        if (cleaned.isBlank()) return
        openLive(cleaned, "Live $cleaned")
    }

    fun openTikTok() {
        if (!flags.tiktok) return
        stopPoll()
        screen = Screen.TikTok
        ttPrimed = false
        ttSeen.clear()
        poll = viewModelScope.launch(Dispatchers.IO) {
            // Without an account the job ends here and no polling starts.
            val pageId = account?.pageId ?: return@launch
            try {
                val first = api.tiktokFeed(pageId)
                // A rules failure falls back to an empty string, but a feed failure sends the
                // whole first step to onTikTokOpenFailed; polling still follows either way.
                val rules = try { api.tiktokRules(pageId) } catch (_: Exception) { "" }
                withContext(Dispatchers.Main) { onTikTokOpened(rules, first) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onTikTokOpenFailed(e) }
            }
            while (isActive) {
                // The wait comes first because the first feed was just fetched above.
                delay(4_000)
                try {
                    val feed = api.tiktokFeed(pageId)
                    withContext(Dispatchers.Main) { onTikTokFeed(feed) }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { onTikTokPollFailed(e) }
                }
            }
        }
    }

    fun followTikTok() {
        val pageId = account?.pageId ?: return
        // All whitespace and one leading @ are removed, so " @ma ria " becomes "maria", and the
        // cleaned value is written back into the field.
        val user = ttUser.filterNot { it.isWhitespace() }.removePrefix("@")
        ttUser = user
        if (!Regex("^[A-Za-z0-9._]{2,24}$").matches(user)) {
            error = "Le @ TikTok doit faire 2 à 24 caractères (lettres, chiffres, . ou _)."
            return
        }
        busy = true
        error = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                api.tiktokFollow(pageId, user, true)
                val feed = api.tiktokFeed(pageId)
                withContext(Dispatchers.Main) { onTikTokFollowed(feed, user) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onTikTokFollowFailed(e) }
            }
        }
    }

    /**
     * allowAuto lets a caller apply a feed without any printing while still marking its comments
     * as seen.
     */
    internal fun applyTikTok(feed: TikTokFeed, allowAuto: Boolean) {
        if (ttUser.isBlank()) ttUser = feed.username
        ttState = feed.state
        ttTitle = feed.title
        ttDetail = feed.detail
        ttComments = feed.comments
        when (feed.state) {
            "offline", "ended" -> error = "Ce compte TikTok n'est pas en direct."
            "error" -> error = "Ce @ TikTok est introuvable ou n'est pas en direct."
            else -> if (error?.startsWith("Ce ") == true) error = null
        }
        if (!ttPrimed) {
            feed.comments.forEach { ttSeen.add(it.id) }
            ttPrimed = true
            return
        }
        if (!allowAuto || !autoPrint) {
            feed.comments.forEach { ttSeen.add(it.id) }
            return
        }
        // ttSeen.add is true only for an unseen id, so each comment prints at most once; comments
        // with neither sku nor phone are marked seen but not printed.
        feed.comments.asReversed().forEach { item ->
            if (ttSeen.add(item.id) && (item.sku.isNotBlank() || item.phone.isNotBlank())) {
                printTikTok(item, quiet = true)
            }
        }
    }

    fun printTikTok(comment: TtComment, quiet: Boolean = false) {
        val current = account ?: return
        printing = true
        viewModelScope.launch(Dispatchers.IO) { printTikTok(comment, current, quiet) }
    }

    /**
     * Same priming and autoPrint rules as applyTikTok, using isOrder to pick which new comments
     * print.
     */
    internal fun onComments(next: List<LiveComment>) {
        comments = next
        if (!primed) {
            next.forEach { seen.add(it.id) }
            primed = true
            return
        }
        if (!autoPrint) {
            next.forEach { seen.add(it.id) }
            return
        }
        next.asReversed().forEach { comment ->
            if (seen.add(comment.id) && isOrder(comment)) print(comment, quiet = true)
        }
    }

    /**
     * Rendering uses the current choice and template width; a render exception becomes a failed
     * PrintResult instead of escaping the coroutine.
     */
    fun print(comment: LiveComment, quiet: Boolean = false) {
        val current = account ?: return
        printing = true
        viewModelScope.launch(Dispatchers.IO) {
            val image = try {
                TicketRaster.render(getApplication(), choice, receipt(comment, current.name), template.width)
            } catch (_: Exception) {
                null
            }
            // A ticket that fails to render is not sent; finishPrint shows "Impression impossible.".
            val result = if (image == null) PrintResult(false) else sender.send(image)
            withContext(Dispatchers.Main) { finishPrint(result, quiet, comment) }
        }
    }

    // Checking a comment marks it and prints its ticket; unchecking only removes the mark.
    fun toggleCommentSelection(comment: LiveComment) {
        if (comment.id in selectedIds) { selectedIds = selectedIds - comment.id; return }
        selectedIds = selectedIds + comment.id
        print(comment)
    }

    /**
     * Sends the sender's own plain test data with no ticket rendering.
     */
    fun testPlain() {
        printing = true
        error = null
        viewModelScope.launch(Dispatchers.IO) {
            val result = sender.send(sender.plainTest())
            withContext(Dispatchers.Main) { showPlainTestResult(result) }
        }
    }

    fun testPrint() {
        printing = true
        error = null
        viewModelScope.launch(Dispatchers.IO) {
            val image = try {
                TicketRaster.render(getApplication(), choice, sampleBody(), template.width)
            } catch (_: Exception) {
                null
            }
            // printing turns false if stopPrint runs while the ticket renders. In that case
            // nothing is sent, and finishPrintTest receives the rendered image instead of null.
            if (image == null || !printing) {
                withContext(Dispatchers.Main) { finishPrintTest(image) }
                return@launch
            }
            val result = sender.send(image)
            withContext(Dispatchers.Main) { showTicketTestResult(result) }
        }
    }

    /**
     * Setting printing to false is what lets testPrint and printTemplateTest skip the send if
     * rendering is still under way.
     */
    fun stopPrint() {
        sender.stop()
        printing = false
        notice = "Impression arrêtée."
    }

    /**
     * A failed result with a blank detail shows "Essai impossible.".
     */
    internal fun finishTest(result: PrintResult, okText: String) {
        printing = false
        if (result.ok) notice = okText else error = result.detail.ifBlank { "Essai impossible." }
    }

    /**
     * The Orders screen is shown before the fetch finishes, with busy marking the wait.
     */
    fun loadOrders() {
        if (!flags.facebook) return
        busy = true
        error = null
        screen = Screen.Orders
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val next = api.orders()
                withContext(Dispatchers.Main) { applyOrders(next) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onOrdersFailed(e) }
            }
        }
    }

    fun openProducts() {
        if (!flags.products) return
        error = null
        screen = Screen.Products
    }

    fun logout() {
        stopPoll()
        api.logout()
        account = null
        screen = Screen.Login
    }

    /**
     * From Shops, going home needs a logged-in account; Login and any other screen stay as they
     * are.
     */
    fun back() {
        when (screen) {
            Screen.Live -> { stopPoll(); screen = Screen.Home }
            Screen.TikTok -> { stopPoll(); screen = Screen.Home }
            Screen.Printer -> screen = Screen.Home
            Screen.Products -> screen = Screen.Home
            Screen.Orders -> screen = Screen.Home
            Screen.Ticket -> screen = Screen.Home
            Screen.Shops -> if (account != null) screen = Screen.Home
            else -> {}
        }
    }

    /**
     * Moving to Live does not stop the running poll and does not start one, because only openLive
     * starts Live polling; TikTok restarts its poll through openTikTok.
     */
    fun go(target: Screen) {
        if (!flags.allows(target)) {
            screen = Screen.Home
            return
        }
        if (target != Screen.Live && target != Screen.TikTok) stopPoll()
        screen = target
        if (target == Screen.TikTok) openTikTok()
    }

    internal fun loadFlags() {
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure falls back to a default FeatureFlags().
            val next = try { api.featureFlags() } catch (_: Exception) { FeatureFlags() }
            withContext(Dispatchers.Main) { applyFlags(next) }
        }
    }

    internal fun stopPoll() { poll?.cancel(); poll = null }

    /**
     * Example: with a product "SK123", "sk123 au 034 00 000 00" gives "Code SK123 · Tél"; a
     * message with neither gives "".
     */
    fun hint(message: String): String {
        val parts = mutableListOf<String>()
        matchProduct(message)?.let { parts += "Code ${it.sku}" }
        if (phoneRe.containsMatchIn(message)) parts += "Tél"
        return parts.joinToString(" · ")
    }

    fun diagnostic(): String = api.diagnostic(BuildConfig.VERSION_NAME)

    /**
     * Messages starting with "Session" or "La session" also end the session and return to Login.
     */
    internal fun showError(e: Exception) {
        error = french(e)
        val shown = error.orEmpty()
        if (shown.startsWith("Session") || shown.startsWith("La session")) {
            stopPoll()
            api.logout()
            account = null
            screen = Screen.Login
        }
    }

    // Keeps readable French server messages, replaces technical ones.
    private fun french(e: Exception): String {
        val raw = e.message.orEmpty().trim()
        // A message counts as technical when it names an exception or a DNS failure, even if it
        // starts with a French phrase below.
        val technical = raw.contains("Exception") || raw.contains("Unable to resolve", true) || raw.contains("No address", true) || raw.contains("EAI_", true)
        if (!technical && (raw.startsWith("Le ") || raw.startsWith("La ") || raw.startsWith("Impossible") || raw.startsWith("Cette ") || raw.startsWith("Nom ") || raw.startsWith("TikTok") || raw.startsWith("Facebook") || raw.startsWith("Session") || raw.startsWith("Connexion") || raw.startsWith("Les "))) return raw
        // Example: "timeout" gives the slow-site message, and a message such as "Unable to resolve
        // host" gives the generic connection message.
        if (raw.contains("timeout", true)) return "Le site met trop de temps à répondre. Réessaie."
        return "Connexion impossible. Réessaie dans un instant."
    }

    private fun isOrder(comment: LiveComment): Boolean = matchProduct(comment.message) != null || phoneRe.containsMatchIn(comment.message)

    // First product whose SKU appears in the message as a whole word.
    private fun matchProduct(message: String): Product? {
        val text = message.uppercase(Locale.ROOT)
        return products.firstOrNull { product ->
            val found = text.indexOf(product.sku)
            if (found < 0) return@firstOrNull false
            val before = if (found == 0) ' ' else text[found - 1]
            val after = if (found + product.sku.length >= text.length) ' ' else text[found + product.sku.length]
            !before.isLetterOrDigit() && !after.isLetterOrDigit()
        }
    }

    /**
     * Same flow as testPrint, ending in the template-specific callbacks.
     */
    fun printTemplateTest() {
        printing = true
        error = null
        viewModelScope.launch(Dispatchers.IO) {
            val image = try {
                TicketRaster.render(getApplication(), choice, sampleBody(), template.width)
            } catch (_: Exception) {
                null
            }
            if (image == null || !printing) {
                withContext(Dispatchers.Main) { finishTemplateTestBytes(image) }
                return@launch
            }
            val result = sender.send(image)
            withContext(Dispatchers.Main) { finishTemplateTestResult(result) }
        }
    }

    /**
     * The choice applies at once, and the write happens off the main thread, keyed by the
     * account's pageId or "default" when no account exists.
     */
    fun saveChoice(next: TicketChoice) {
        choice = next
        val id = account?.pageId ?: "default"
        viewModelScope.launch(Dispatchers.IO) { ticketStore.write(id, next) }
    }

    fun sampleBody(): TicketBody {
        // The template's shop name wins, then the account name, then "Sousdey"; the customer,
        // phone, code and price are fixed sample values.
        val shop = template.shopName.ifBlank { account?.name ?: "Sousdey" }
        return ticketBody(shop, "Client Exemple", "0340000000", "SK123", "SK123", formatShopPrice(12_500.0))
    }

    internal fun reloadChoice(shopId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val next = ticketStore.read(shopId)
            // The shop id is passed along with the stored choice so applyReloadedChoice receives
            // the id this choice was read for.
            withContext(Dispatchers.Main) { applyReloadedChoice(shopId, next) }
        }
    }

    /**
     * The time is formatted in the Indian/Antananarivo zone. The last field is the phone with its
     * whitespace removed when showPhone is set and a phone exists, else the code when showCode is
     * set and a code exists, else "". Example: phone "034 00 000 00" gives "0340000000".
     */
    internal fun ticketBody(shop: String, customer: String, phone: String, comment: String, code: String, price: String): TicketBody = TicketBody(shop, SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Indian/Antananarivo") }.format(Date()), customer, phone, comment, code, price, if (choice.showPhone && phone.isNotBlank()) phone.filterNot { it.isWhitespace() } else if (choice.showCode && code.isNotBlank()) code else "")

    private fun receipt(comment: LiveComment, fallbackName: String): TicketBody {
        val product = matchProduct(comment.message)
        // The phone is the first regex match in the message, and a price appears only for a
        // matched product priced above zero.
        return ticketBody(template.shopName.ifBlank { fallbackName }, comment.name, phoneRe.find(comment.message)?.value.orEmpty(), comment.message, product?.sku.orEmpty(), product?.takeIf { it.price > 0.0 }?.let { formatShopPrice(it.price) }.orEmpty())
    }

    internal fun defaultTemplate(name: String) = PrinterTemplate(name, "", true, listOf("customer", "phone", "comment", "sku", "price"), 576, 4_100.0)

    /**
     * Stops the poll when the view model is cleared, so no loop keeps running after it.
     */
    override fun onCleared() = stopPoll()
}
