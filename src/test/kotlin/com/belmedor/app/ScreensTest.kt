package com.belmedor.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    init { freshStart() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * ViewModelProvider on the same activity returns the AppModel the screens already use, not a
     * new one.
     */
    private val model get() = ViewModelProvider(rule.activity)[AppModel::class.java]

    /**
     * A substring match, so "Code JP7 · Tél" finds a longer line; waitUntil throws after 15 s.
     */
    private fun shows(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onFirst takes the first of several nodes with the same text, where a single-node lookup
     * would fail.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    private fun save(name: String) {
        // Waiting for idle first makes the picture show the settled composition. mkdirs does
        // nothing when the folder already exists.
        rule.waitForIdle()
        java.io.File("target/screens").mkdirs()
        java.io.File("target/screens/$name.png").outputStream().use { window(rule.activity).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Taps, waits for [notice] and gives the one job that the printer stand-in received. */
    private fun printedJob(notice: String, tap: () -> Unit): ByteArray {
        // Read before the tap, so only a job caused by this tap can satisfy the count below.
        val before = PrinterStandIn.jobs.size
        tap()
        shows(notice)
        // The count must reach exactly before + 1. If two jobs arrive between checks, the wait
        // times out.
        rule.waitUntil(5_000) { PrinterStandIn.jobs.size == before + 1 }
        return PrinterStandIn.jobs.last()
    }

    private fun logIn(user: String, password: String) {
        // Entrer stays disabled until both fields hold text. It is checked both empty and with
        // only the user name typed.
        rule.onNodeWithText("Entrer").assertIsNotEnabled()
        rule.onNodeWithText("Nom d'utilisateur").performTextInput(user)
        rule.onNodeWithText("Entrer").assertIsNotEnabled()
        rule.onNodeWithText("Mot de passe").performTextInput(password)
        click("Entrer")
    }

    @Test fun wrongPasswordShowsTheDiagnosticAndCopiesIt() {
        save("login")
        logIn("lova", "faux")
        shows("Nom d'utilisateur ou mot de passe incorrect.")
        // The diagnostic names the last request and its HTTP status. Here the site answered 200
        // even though the password was wrong.
        shows("Dernière requête : POST /ajax/login.php : 200")
        save("login-failed")
        click("Copier le diagnostic")
        shows("Diagnostic copié.")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clipboard must hold exactly what model.diagnostic() returns.
        assertEquals(model.diagnostic(), clip)
    }

    @Test fun adminPicksAShopFromTheSearch() {
        logIn("admin", "admin2026")
        shows("Tiana Kids")
        save("shops")
        rule.onNodeWithText("Recherche").performTextInput("mialy")
        click("🔍")
        // The full list loses its other shops once the search result replaces it; only then is the
        // match tapped.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Boutique Lova").fetchSemanticsNodes().isEmpty() }
        click("Mialy Mode")
        shows("Nouveautés")
        assertEquals(Screen.Home, model.screen)
        // 1002 is that shop's id in the site data, as SiteTest's shop list shows.
        assertEquals("1002", model.account?.pageId)
    }

    @Test fun sellerHomeLiveAndAPrintedComment() {
        usePrinterStandIn()
        logIn("lova", "lova2026")
        shows("Live du soir")
        shows("En direct")
        rule.onNodeWithText("Go").assertIsNotEnabled()
        // An ID of two spaces keeps Go disabled, so blank input counts as empty.
        rule.onNodeWithText("ID du live").performTextInput("  ")
        rule.onNodeWithText("Go").assertIsNotEnabled()
        save("home")
        click("Ouvrir")
        shows("Voahangy · Code JP7 · Tél")
        save("live")
        // Tapping the comment prints it and selects it by its comment ID, 3001_1.
        printedJob("Ticket envoyé.") { click("JP7 0341112233") }
        assertEquals(setOf("3001_1"), model.selectedIds)
        click("←")
        shows("Live du soir")
        click("Déconnexion")
        shows("Connexion vendeur")
        // Logging out also clears the saved session, so a new SousdeyApi has no account to
        // restore.
        assertEquals(null, SousdeyApi(app).restoreAccount())
    }

    @Test fun flagsHideButtonsAndMgSwitchesLabels() {
        logIn("mialy", "mialy2026")
        shows("Nouveautés")
        // The flags arrive after login. Until tiktok turns false, the buttons may still show.
        rule.waitUntil(5_000) { !model.flags.tiktok }
        // Neither the TikTok nor the Produits button may show for this shop.
        assertEquals(0, rule.onAllNodesWithText("TikTok").fetchSemanticsNodes().size + rule.onAllNodesWithText("Produits").fetchSemanticsNodes().size)
        click("MG")
        // Baiko only shows once the MG labels are in use.
        shows("Baiko")
    }

    @Test fun tiktokProductsAndOrders() {
        logIn("lova", "lova2026")
        shows("Live du soir")
        click("TikTok")
        shows("En direct · Grande vente du soir")
        // From the seeded feed's first comment: RB12, size M, quantity 2, as SiteTest reads it.
        shows("RB12 taille M x2")
        shows("@soa.tsara")
        save("tiktok")
        click("←")
        click("Produits")
        // The catalogue price 25000.0 is shown as 25 000 Ar.
        shows("25 000 Ar")
        save("products")
        click("←")
        click("Commandes")
        // Order statuses are shown in French, as in SiteTest's order check.
        shows("RB12 · Payée")
        shows("Hery · 0329876543")
        save("orders")
    }

    @Test fun ticketModelPreviewAndTestPrint() {
        usePrinterStandIn()
        logIn("lova", "lova2026")
        shows("Live du soir")
        click("Modèle de ticket")
        // The preview has no text, so it is found by its content description.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Aperçu du ticket").fetchSemanticsNodes().isNotEmpty() }
        click("Moderne")
        // Waits on the model's choice, not the screen, before the screenshot is taken.
        rule.waitUntil(5_000) { model.choice.design == TicketDesign.MODERNE }
        save("ticket")
        // Scrolls first, since the button may lie below the visible part of the screen.
        val job = printedJob("Essai du modèle envoyé.") { rule.onNodeWithText("Imprimer un test").performScrollTo().performClick() }
        // The job must hold an image that PrinterStandIn.raster can read.
        assertNotNull(PrinterStandIn.raster(job))
    }

    @Test fun printerSettingsAndTests() {
        logIn("lova", "lova2026")
        shows("Live du soir")
        rule.onNodeWithContentDescription("Imprimante").performClick()
        shows("Adresse IP de l'imprimante")
        save("printer")
        // An incomplete IP is saved, then refused with need_wifi when a print is tried.
        rule.onNodeWithText("Adresse IP de l'imprimante").performTextInput("192.168.1")
        click("Enregistrer")
        click("Essai texte (court)")
        shows(app.getString(R.string.need_wifi))
        rule.onNodeWithText("Adresse IP de l'imprimante").performTextReplacement("127.0.0.1")
        click("Enregistrer")
        shows("Imprimante enregistrée.")
        // The short text test sends exactly the bytes of sender.plainTest().
        assertArrayEquals(model.sender.plainTest(), printedJob("Essai texte envoyé.") { click("Essai texte (court)") })
        assertNotNull(PrinterStandIn.raster(printedJob("Essai du ticket envoyé.") { click("Essai grille (diagnostic mode hex)") }))
    }

    @Test fun pairedBluetoothPrinterIsPickedAndPrintsUntilStopped() {
        // Robolectric's adapter gets a bonded, named printer, is switched on, and the app is
        // granted both Bluetooth permissions.
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = ShadowBluetoothDevice.newInstance("66:55:44:33:22:11").also { shadowOf(it).setName("XP-58") }
        shadowOf(adapter).setBondedDevices(setOf(printer))
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Robolectric hands every device one socket; a new one stands for each connection.
        val sink = { ShadowBluetoothDevice.reset(); socketSink(printer) }
        logIn("lova", "lova2026")
        shows("Live du soir")
        rule.onNodeWithContentDescription("Imprimante").performClick()
        click("Bluetooth appairé")
        shows("XP-58")
        rule.onNodeWithText("XP-58", substring = true).performClick()
        click("Enregistrer")
        // The picked device's MAC is what PrinterStore keeps.
        assertEquals("66:55:44:33:22:11", PrinterStore(app).btMac)
        // A fresh sink is taken before each tap, so each job lands in its own socket pipe.
        val text = sink()
        click("Essai texte (court)")
        shows("Essai texte envoyé.")
        val job = model.sender.plainTest()
        // Reads exactly job.size bytes from the pipe and compares them.
        assertArrayEquals(job, ByteArray(job.size).also { text.read(it) })
        val grid = sink()
        click("Essai grille (diagnostic mode hex)")
        // Waits until the grid job has started writing, so that the stop below cuts a running job.
        rule.waitUntil(15_000) { grid.available() > 0 }
        click("Arrêter l'impression")
        shows("Impression arrêtée.")
        // Robolectric's socket keeps its pipe open on close(): draining it lets the stopped job end.
        rule.waitUntil(15_000) { grid.skip(grid.available().toLong()); model.error == "Impression arrêtée." }
    }
}
