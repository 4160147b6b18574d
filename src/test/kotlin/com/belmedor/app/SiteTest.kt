package com.belmedor.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiteTest {
    init { freshStart() }

    private fun api(user: String, password: String) = SousdeyApi(app).apply { login(user, password) }

    /**
     * assertThrows fails the test when no ApiError is thrown. The message it returns may be null.
     */
    private fun message(block: () -> Unit) = assertThrows(ApiError::class.java, block).message

    @Test fun aWrongPasswordShowsTheMessageAndStaysOnLogin() {
        val m = AppModel(app)
        m.login("lova", "faux")
        // AppModel reports through the main looper, so waitFor runs it before error is read.
        waitFor { !m.busy }
        assertEquals("Nom d'utilisateur ou mot de passe incorrect.", m.error)
        assertEquals(Screen.Login, m.screen)
    }

    @Test fun aSavedSessionIsCheckedOnStart() {
        // Logging in saves the session, so the next AppModel finds it and opens Home.
        api("lova", "lova2026")
        val alive = AppModel(app)
        waitFor { alive.screen == Screen.Home && !alive.busy }
        // A cookie the site doesn't know replaces the saved one.
        app.getSharedPreferences("sousdey_session", Context.MODE_PRIVATE).edit().putString("cookie", "PHPSESSID=0ld").apply()
        val expired = AppModel(app)
        waitFor { !expired.busy }
        assertEquals(Screen.Login, expired.screen)
        assertEquals("Session expirée. Reconnecte-toi.", expired.error)
        // The expired session is removed, not only reported.
        assertEquals(null, SousdeyApi(app).restoreAccount())
    }

    @Test fun shopsWithAndWithoutASearch() {
        val api = api("admin", "admin2026")
        // An empty query lists all four shops, in the site's order.
        assertEquals(listOf("1001", "1002", "1003", "1"), api.shops("").map { it.id })
        // The search ignores case.
        assertEquals(listOf(Shop("1002", "Mialy Mode", "mialy", "EAAmialy")), api.shops("MIALY"))
        assertEquals(emptyList<Shop>(), api.shops("personne"))
    }

    @Test fun homeData() {
        val lova = api("lova", "lova2026")
        // Shop 1001 prints on 576-dot paper, shop 1002 on 384 dots.
        assertEquals(PrinterTemplate("Boutique Lova", "034 12 345 67", true, listOf("customer", "phone", "sku", "price", "comment"), 576, 4100.0), lova.printer())
        assertEquals(listOf(Product("RB12", 25000.0), Product("RB1", 15000.0), Product("JP7", 32000.0)), lova.products())
        assertEquals(listOf(LiveVideo("3001", "Live du soir", true), LiveVideo("3000", "Vente d'hier", false)), lova.lives("1001", "EAAlova"))
        val mialy = api("mialy", "mialy2026")
        assertEquals(384, mialy.printer().width)
        assertEquals(listOf(LiveVideo("3101", "Nouveautés", false)), mialy.lives("1002", "EAAmialy"))
        val tiana = api("tiana", "tiana2026")
        // An expired page token and an empty token give different French messages.
        assertEquals("Facebook a refusé l'accès. Le jeton de la boutique est à renouveler sur le site.", message { tiana.lives("1003", "EAAexpired") })
        assertEquals("Cette boutique n'a pas de jeton Facebook.", message { tiana.lives("1003", "") })
    }

    @Test fun ordersInFrench() {
        val orders = api("lova", "lova2026").orders()
        // Statuses come back in French, except Draft, which stays as it is.
        assertEquals(listOf("Payée", "En attente", "Envoyée", "Annulée", "Draft"), orders.map { it.status })
        assertEquals(ShopOrder("Hery", "0329876543", "JP7", "En attente"), orders[1])
    }

    @Test fun liveCommentsFromTheSiteThenFromGraph() {
        val api = api("lova", "lova2026")
        // Live 2001's comments come from the site, live 3001's from Graph with the page token. An
        // older token is refused.
        assertEquals(listOf("Rasoa", "Hery"), api.comments("2001", "EAAlova").take(2).map { it.name })
        assertEquals(listOf(LiveComment("3001_1", "Voahangy", "JP7 0341112233", "2026-12-02T19:00:00+0000")), api.comments("3001", "EAAlova"))
        assertTrue(message { api.comments("3001", "EAAold") }!!.startsWith("Facebook a refusé"))
    }

    @Test fun tiktokFeedRulesAndFollow() {
        val api = api("lova", "lova2026")
        val feed = api.tiktokFeed("1001")
        assertEquals(listOf("lova.shop", "live", "Grande vente du soir"), listOf(feed.username, feed.state, feed.title))
        val first = feed.comments.first()
        assertEquals(listOf("Hery", "hery.mg", "RB12", "M"), listOf(first.name, first.handle, first.sku, first.size))
        assertEquals(2, first.qty)
        assertEquals("Mots-clés : jp, prendre\nRègles du site : code, téléphone", api.tiktokRules("1001"))

        // Reads the raw settings page with the same session cookie, to see what tiktokFollow wrote
        // into the form.
        val form = { SiteHttp().apply { cookie = api.sessionCookie }.exchange("GET", "${SiteHttp.BASE}/v3/v3_tiktok.php?tab=settings&page_id=1001", null, null, true, false).body }
        val before = form()
        // The leading @ is dropped: the form then holds lova.boutique.
        api.tiktokFollow("1001", "@lova.boutique", true)
        // Only the username value changes; the rest of the form is byte for byte the same.
        assertEquals(before.replace("value=\"lova.shop\"", "value=\"lova.boutique\""), form())
        assertEquals("error", api.tiktokFeed("1001").state)
        // Following the first name again restores the form exactly.
        api.tiktokFollow("1001", "lova.shop", true)
        assertEquals(before, form())
    }

    @Test fun followRefusesWhenTheCodesCannotBeRead() {
        val api = api("mialy", "mialy2026")
        // For shop 1002 the follow is refused, and the username stays mialy.mode.
        assertEquals("Les codes produit TikTok n'ont pas pu être relus. Rien n'a été modifié.", message { api.tiktokFollow("1002", "autre", true) })
        assertEquals("mialy.mode", api.tiktokFeed("1002").username)
    }
}
