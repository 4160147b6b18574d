package com.belmedor.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PrinterStandIn
import stubs.ShopSite

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    /**
     * Set only by tests that start a poll, so that stop() can end it. It stays null otherwise.
     */
    private var model: AppModel? = null

    init { freshStart() }

    @After fun stop() { model?.stopPoll() }

    @Test fun sellerLandsOnHomeAndAdminOnShops() {
        val seller = loggedIn("lova", "lova2026")
        assertEquals(Screen.Home, seller.screen)
        assertEquals("Boutique Lova", seller.account?.name)
        // Logged out first: a model that finds a saved session restores it, and that would race the admin's login.
        seller.logout()
        val admin = loggedIn("admin", "admin2026")
        assertEquals(Screen.Shops, admin.screen)
        waitFor { admin.shops.size == 4 }
    }

    @Test fun flagsThatForbidTheScreenSendItHomeAndStopThePoll() {
        val m = loggedIn("lova", "lova2026").also { model = it }
        m.go(Screen.TikTok)
        // Waiting for the first feed makes sure the poll is running before the flags turn it off.
        waitFor { m.ttComments.isNotEmpty() }
        m.applyFlags(FeatureFlags(tiktok = false))
        assertEquals(Screen.Home, m.screen)
        val shown = m.ttComments
        ShopSite.addTikTokComment("lova.shop", "Vola", "vola.mg", "Bonsoir")
        Thread.sleep(4_500)
        waitFor { true }
        assertEquals(shown, m.ttComments)
    }

    @Test fun polledTikTokFeedAutoPrintsANewCodeOnceAndTheFirstFeedNone() {
        usePrinterStandIn()
        val m = loggedIn("lova", "lova2026").also { model = it }
        m.autoPrint = true
        // Counted before the TikTok screen opens, so any print of the first feed's comments would
        // show in the final count.
        val before = PrinterStandIn.jobs.size
        m.go(Screen.TikTok)
        waitFor { m.ttComments.isNotEmpty() }
        ShopSite.addTikTokComment("lova.shop", "Lalaina", "lalaina.mg", "JP7 pour moi")
        // The longer wait leaves time for a poll to bring the new JP7 comment.
        waitFor(15) { m.ttComments.any { it.sku == "JP7" } && !m.printing }
        waitFor { PrinterStandIn.jobs.size > before }
        assertEquals("Impression auto : Lalaina", m.notice)
        // One more poll: the printed comment, and those of the first feed, stay printed once.
        Thread.sleep(4_500)
        waitFor { !m.printing }
        // Exactly one more job, for JP7: the first feed holds codes such as RB12, yet it printed
        // nothing.
        assertEquals(before + 1, PrinterStandIn.jobs.size)
    }

    @Test fun aPolledLiveAutoPrintsANewOrderOnly() {
        usePrinterStandIn()
        val m = loggedIn("lova", "lova2026").also { model = it }
        m.autoPrint = true
        m.openLive("2001", "Live du site")
        // Live 2001 starts with two comments; they belong to the first load and must not print.
        waitFor { m.comments.size == 2 }
        val before = PrinterStandIn.jobs.size
        // One comment has no code and one has RB1: only the second may print, as the two checks
        // below show.
        ShopSite.addLiveComment("2001", "Bonsoir", "Bonsoir à toutes")
        ShopSite.addLiveComment("2001", "Vola", "RB1 pour moi")
        waitFor(15) { m.comments.size == 4 && m.notice != null && PrinterStandIn.jobs.size > before }
        assertEquals("Impression auto : Vola", m.notice)
        assertEquals(before + 1, PrinterStandIn.jobs.size)
    }

    @Test fun aProductCodeMatchesAsAWholeWordOnly() {
        val m = loggedIn("lova", "lova2026")
        assertEquals(listOf("RB12", "RB1", "JP7"), m.products.map { it.sku })
        // Lower-case rb12 still gives RB12, and RB1 is not reported inside RB12.
        assertEquals("Code RB12", m.hint("je prends rb12 stp"))
        // A phone number in the text adds "· Tél" to the hint.
        assertEquals("Code RB1 · Tél", m.hint("RB1, 034 12 345 67"))
        // Codes joined to other letters or digits (RB123, XJP7) give an empty hint.
        assertEquals("", m.hint("RB123 ou XJP7"))
    }
}
